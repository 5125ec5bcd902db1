// Stand-in for the host server's table metadata (plain, for running the connector here).
package com.kingdee.bos.metadata.data;

import java.io.Serializable;

public class TableInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;

    public TableInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
