// Stand-in for the integration utility library: a user hook that writes one record of target data.
package kd.isc.iscb.util.connector.server;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.connector.Response;

public interface TargetDataHandler {
    Response exec(ConnectorContext ctx, Map<String, Object> data, Map<String, List<String>> judgeFields, String proxyUser);
}
