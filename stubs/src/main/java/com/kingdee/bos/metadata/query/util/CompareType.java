// Stand-in for the host server's filter comparison kinds (plain, for running the connector here).
package com.kingdee.bos.metadata.query.util;

public enum CompareType {
    EQUALS("="), NOTEQUALS("<>"), GREATER(">"), GREATER_EQUALS(">="), LESS("<"), LESS_EQUALS("<="),
    LIKE("LIKE"), NOTLIKE("NOT LIKE"), INCLUDE("IN"), NOTINCLUDE("NOT IN");

    private final String sql;

    CompareType(String sql) {
        this.sql = sql;
    }

    public String toSql() {
        return sql;
    }
}
