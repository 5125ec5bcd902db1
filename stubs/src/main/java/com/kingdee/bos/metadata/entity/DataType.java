// Stand-in for the host server's entity property data types (plain, for running the connector here).
package com.kingdee.bos.metadata.entity;

public enum DataType {
    STRING("String"), INTEGER("Integer"), LONG("Long"), BOOLEAN("Boolean"), FLOAT("Float"), DOUBLE("Double"),
    DECIMAL("BigDecimal"), DATE("Date"), TIME("Time"), TIMESTAMP("TimeStamp"), BOID("BOID"), ENUM("Enum"),
    OBJECTVALUE("ObjectValue");

    private final String text;

    DataType(String text) {
        this.text = text;
    }

    public String toString() {
        return text;
    }
}
