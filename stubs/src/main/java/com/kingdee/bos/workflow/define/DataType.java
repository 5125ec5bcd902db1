// Stand-in for the host workflow engine's variable data types (plain, for running the connector here).
package com.kingdee.bos.workflow.define;

public enum DataType {
    STRING("String"), INTEGER("Integer"), LONG("Long"), BOOLEAN("Boolean"), FLOAT("Float"), DOUBLE("Double"),
    DECIMAL("BigDecimal"), DATE("Date"), TIME("Time"), DATETIME("DateTime"), BOID("BOID"), ENUM("Enum"), OBJECT("Object");

    private final String text;

    DataType(String text) {
        this.text = text;
    }

    public String toString() {
        return text;
    }
}
