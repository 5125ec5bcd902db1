// Stand-in for the integration utility library: a user hook called with data from the calling service.
package kd.isc.iscb.util.connector.server;

import java.util.Map;

public interface CallbackHandler {
    void handle(ConnectorContext ctx, Map<String, Object> data);
}
