// Stand-in for the integration utility library: what a data write did (FAILURE for an error response).
package kd.isc.iscb.util.connector;

public enum SaveDataType {
    INSERT, UPDATE, DELETE, NOP, FAILURE
}
