// Stand-in for the host server's job configuration (setting host.job.enable, true by default).
package com.kingdee.bos.service.job.core;

import standin.host.Host;

public final class Configuration {
    private Configuration() {
    }

    public static boolean isEnable() {
        return Boolean.parseBoolean(Host.setting("host.job.enable", "true"));
    }
}
