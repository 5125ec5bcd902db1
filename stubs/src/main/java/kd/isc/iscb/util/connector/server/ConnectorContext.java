// Stand-in for the integration utility library: the per-request context a connector implements.
package kd.isc.iscb.util.connector.server;

import java.sql.Connection;
import java.util.Map;

public interface ConnectorContext {
    enum Operation {
        READ, WRITE, EXECUTE
    }

    Connection getConnection();

    void dispose(Connection cn);

    boolean isValid(String meta, Operation op);

    boolean supportsTransaction();

    void logger(String message, Throwable error);

    void logger(String command, String sql, Map<String, Object> params);

    Returns createReturns(String command);

    void removeResult(String id);

    Object getResult(String id);
}
