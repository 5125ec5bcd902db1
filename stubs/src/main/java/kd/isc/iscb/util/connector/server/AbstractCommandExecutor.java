// Stand-in for the integration utility library: a command with a single result.
package kd.isc.iscb.util.connector.server;

import java.util.Map;

public abstract class AbstractCommandExecutor implements CommandExecutor {
    protected abstract Object exec(ConnectorContext ctx, Map<String, Object> params);

    @Override
    public void exec(ConnectorContext ctx, Map<String, Object> params, Returns returns) {
        returns.setResult(exec(ctx, params), false);
    }
}
