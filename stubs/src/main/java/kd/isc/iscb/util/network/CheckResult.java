// Stand-in for the integration utility library: the outcome of a timed network check.
package kd.isc.iscb.util.network;

public class CheckResult {
    private final boolean success;
    private final long timespan;
    private final String msg;

    public CheckResult(boolean success, long timespan, String msg) {
        this.success = success;
        this.timespan = timespan;
        this.msg = msg;
    }

    public boolean isSuccess() {
        return success;
    }

    public long getTimespan() {
        return timespan;
    }

    public String getMsg() {
        return msg;
    }
}
