// Stand-in for the integration utility library: the sink of a command's result chunks.
package kd.isc.iscb.util.connector.server;

public interface Returns {
    void setResult(Object data, boolean hasMore);
}
