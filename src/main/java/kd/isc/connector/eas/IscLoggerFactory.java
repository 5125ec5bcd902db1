/*
 * Adapts the library's Logger to log4j. Each call fetches the log4j logger of that name and
 * returns a wrapper that forwards error messages together with their throwable.
 */
package kd.isc.connector.eas;

import kd.isc.iscb.util.misc.Logger;
import kd.isc.iscb.util.script.misc.log.LoggerFactory;

/**
 * 将集成库的日志写入log4j
 */
public class IscLoggerFactory extends LoggerFactory {

    @Override
    public Logger getLogger(String name) {
        final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(name);
        return new Logger() {
            @Override
            public void error(String message, Throwable error) {
                logger.error(message, error);
            }
        };
    }
}
