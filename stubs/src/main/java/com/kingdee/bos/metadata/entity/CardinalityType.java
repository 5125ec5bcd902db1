// Stand-in for the host server's relationship cardinality (plain, for running the connector here).
package com.kingdee.bos.metadata.entity;

public enum CardinalityType {
    ONE, ZERO_TO_ONE, ONE_TO_MANY, ZERO_TO_MANY;

    public static boolean isUnbounded(CardinalityType t) {
        return t == ONE_TO_MANY || t == ZERO_TO_MANY;
    }
}
