// Stand-in for the host server's enum value metadata (plain, for running the connector here).
package com.kingdee.bos.metadata.resource;

import java.io.Serializable;

public class BizEnumValueInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final Object value;
    private final String alias;

    public BizEnumValueInfo(String name, Object value, String alias) {
        this.name = name;
        this.value = value;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public String getAlias() {
        return alias;
    }

    public String toString() {
        return name;
    }
}
