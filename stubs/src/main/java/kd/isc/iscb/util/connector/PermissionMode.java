// Stand-in for the integration utility library: how a deployed data center checks access (all, none, or by permits).
package kd.isc.iscb.util.connector;

public enum PermissionMode {
    PUBLIC, DENY_ALL, CONTROLLED
}
