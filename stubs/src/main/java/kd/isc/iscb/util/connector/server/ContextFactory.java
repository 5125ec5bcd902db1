// Stand-in for the integration utility library: builds contexts from requests and lists the executors.
package kd.isc.iscb.util.connector.server;

import java.util.List;
import java.util.Map;

public interface ContextFactory {
    ConnectorContext parseURL(String url, String queryString, Map<String, Object> params);

    List<CommandExecutor> init(Map<String, String> config);
}
