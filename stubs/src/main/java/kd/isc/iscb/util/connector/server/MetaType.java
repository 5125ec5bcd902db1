// Stand-in for the integration utility library: kinds of metadata a connector lists.
package kd.isc.iscb.util.connector.server;

public enum MetaType {
    ENTITY, ENUM, TABLE, SERVICE
}
