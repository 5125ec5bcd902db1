// Stand-in for the integration utility library: state of an init check (permits, event bindings).
package kd.isc.iscb.util.connector;

public enum InitStatus {
    NEED_INIT, NEED_NOT_INIT, INIT_COMPLETE, INIT_ERROR
}
