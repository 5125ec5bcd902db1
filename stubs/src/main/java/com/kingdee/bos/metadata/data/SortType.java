// Stand-in for the host server's sort direction (plain, for running the connector here).
package com.kingdee.bos.metadata.data;

public enum SortType {
    ASCEND, DESCEND
}
