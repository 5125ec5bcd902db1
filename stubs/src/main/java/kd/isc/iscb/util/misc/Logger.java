// Stand-in for the integration utility library: the error logger hook the connector plugs in.
package kd.isc.iscb.util.misc;

public interface Logger {
    void error(String message, Throwable error);
}
