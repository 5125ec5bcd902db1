package kd.isc.connector.eas;

/**
 * 推送作业每次执行之间的等待时间（毫秒），可通过 setDelay 命令调整
 */
public class TimeWaitUtil {
    public static final int DEFAULT_DELAY = 3000;

    private static volatile int delay = DEFAULT_DELAY;

    public static int getDelay() {
        return delay;
    }

    /**
     * A missing or non-positive delay leaves the current one unchanged.
     */
    public static void setDelay(int delay) {
        if (delay > 0) {
            TimeWaitUtil.delay = delay;
        }
    }
}
