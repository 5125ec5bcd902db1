// Stand-in for the integration utility library: one command; results go out through Returns chunk by chunk.
package kd.isc.iscb.util.connector.server;

import java.util.Map;

public interface CommandExecutor {
    void exec(ConnectorContext ctx, Map<String, Object> params, Returns returns);

    String getCommand();
}
