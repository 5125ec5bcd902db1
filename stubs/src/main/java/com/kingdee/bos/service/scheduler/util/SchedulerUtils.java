// Stand-in for the host server's scheduler utilities (data-center list from the host settings).
package com.kingdee.bos.service.scheduler.util;

import standin.host.Host;

public final class SchedulerUtils {
    private SchedulerUtils() {
    }

    /** Rows [name, data-center name, JNDI URL]. */
    public static String[][] getDataCenterInfos() {
        String[] dcs = Host.dataCenters();
        String[][] rows = new String[dcs.length][];
        for (int i = 0; i < dcs.length; i++) {
            rows[i] = new String[] {dcs[i], dcs[i], Host.jndi(dcs[i])};
        }
        return rows;
    }
}
