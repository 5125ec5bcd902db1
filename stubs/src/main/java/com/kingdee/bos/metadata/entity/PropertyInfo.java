// Stand-in for the host server's entity property metadata (plain, for running the connector here).
package com.kingdee.bos.metadata.entity;

import java.io.Serializable;

import com.kingdee.bos.metadata.data.ColumnInfo;

public class PropertyInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final String alias;
    private final ColumnInfo column;

    protected PropertyInfo(String name, String alias, ColumnInfo column) {
        this.name = name;
        this.alias = alias;
        this.column = column;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public ColumnInfo getMappingField() {
        return column;
    }

    public Object cvalue() {
        return name;
    }

    public String toString() {
        return name;
    }
}
