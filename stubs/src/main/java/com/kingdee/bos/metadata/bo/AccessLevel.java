// Stand-in for the host server's method access level (plain, for running the connector here).
package com.kingdee.bos.metadata.bo;

public enum AccessLevel {
    PUBLIC, PRIVATE
}
