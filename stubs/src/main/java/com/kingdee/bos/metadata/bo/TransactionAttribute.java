// Stand-in for the host server's method transaction attribute (plain, for running the connector here).
package com.kingdee.bos.metadata.bo;

public enum TransactionAttribute {
    REQUIRED, REQUIRESNEW, SUPPORTS
}
