// Stand-in for the integration utility library: the target of a network check.
package kd.isc.iscb.util.network;

public class CheckBean {
    private final String url;
    private final String host;
    private final int port;
    private final int timeout;

    public CheckBean(String url) {
        this(url, null, -1, 5000);
    }

    public CheckBean(String host, int timeoutMs) {
        this(null, host, -1, timeoutMs);
    }

    public CheckBean(String host, int port, int timeoutMs) {
        this(null, host, port, timeoutMs);
    }

    private CheckBean(String url, String host, int port, int timeout) {
        this.url = url;
        this.host = host;
        this.port = port;
        this.timeout = timeout;
    }

    public String getUrl() {
        return url;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getTimeout() {
        return timeout;
    }
}
