// Stand-in for the integration utility library: the pluggable logger factory used by library code.
package kd.isc.iscb.util.script.misc.log;

import kd.isc.iscb.util.misc.Logger;
import kd.isc.iscb.util.misc.Ref;

public abstract class LoggerFactory {
    public static final Ref<LoggerFactory> REF = new Ref<LoggerFactory>();

    /** A logger for the given category. */
    public abstract Logger getLogger(String name);

    /** The installed factory's logger, or one writing to stderr when none is installed. */
    public static Logger get(String name) {
        LoggerFactory f = REF.get();
        if (f != null) {
            return f.getLogger(name);
        }
        return new Logger() {
            public void error(String message, Throwable error) {
                System.err.println(message);
                if (error != null) {
                    error.printStackTrace();
                }
            }
        };
    }
}
