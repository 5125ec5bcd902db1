/*
 * JVM-wide switch for debug output. enableDebug and disableDebug flip a volatile flag, so every
 * thread sees the change, and debugLog writes at info level only while the flag is set.
 */
package kd.isc.connector.eas;

import org.apache.log4j.Logger;

/**
 * 调试日志，通过 enableDebugLog / disableDebugLog 命令开关（每个JVM一个开关）
 */
public class LogUtil {
    private static final Logger DEBUG_LOGGER = Logger.getLogger("com.kingdee.isc.connector.eas.Debug");

    private static volatile boolean debug = false;

    public static void debugLog(String message) {
        if (debug) {
            DEBUG_LOGGER.info(message);
        }
    }

    public static void enableDebug() {
        debug = true;
    }

    public static void disableDebug() {
        debug = false;
    }
}
