// Stand-in for the host server's job result "drop the job".
package com.kingdee.bos.service.job.returns;

public final class Destroy {
    private static final Destroy INSTANCE = new Destroy();

    private Destroy() {
    }

    public static Destroy instance() {
        return INSTANCE;
    }
}
