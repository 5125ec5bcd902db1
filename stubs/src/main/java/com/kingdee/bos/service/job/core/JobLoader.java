// Stand-in for the host server's job loader: picks up persistent jobs other nodes stored.
package com.kingdee.bos.service.job.core;

import com.kingdee.bos.Context;

public final class JobLoader {
    private JobLoader() {
    }

    public static void newJobEnqueued(Context ctx) {
        JobManager.instance().load(ctx.getAIS());
    }
}
