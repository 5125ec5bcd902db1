// Stand-in for the host server's column metadata (plain, for running the connector here).
package com.kingdee.bos.metadata.data;

import java.io.Serializable;

public class ColumnInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final boolean nullable;
    private final boolean multilingual;

    /** name: the physical column (base name for a multilingual column, whose real columns are name_L1/_L2/_L3). */
    public ColumnInfo(String name, boolean nullable, boolean multilingual) {
        this.name = name;
        this.nullable = nullable;
        this.multilingual = multilingual;
    }

    public String getName() {
        return name;
    }

    public String getRealName() {
        return name;
    }

    public boolean isNullable() {
        return nullable;
    }

    public boolean isMultilingual() {
        return multilingual;
    }

    public String toString() {
        return name;
    }
}
