// Stand-in for the integration utility library: table-level write actions of do_data_action.
package kd.isc.iscb.util.connector;

public enum TableAction {
    /** insert or update by the judge fields */
    _SAVE,
    /** update only; no matching row gives NOP */
    _UPDATE,
    /** delete the matching row and its entry rows */
    _DELETE
}
