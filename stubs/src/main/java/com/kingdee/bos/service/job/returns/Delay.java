// Stand-in for the host server's job result "run again after n milliseconds".
package com.kingdee.bos.service.job.returns;

public class Delay {
    private final long millis;

    public Delay(long millis) {
        this.millis = millis;
    }

    public long getDelay() {
        return millis;
    }
}
