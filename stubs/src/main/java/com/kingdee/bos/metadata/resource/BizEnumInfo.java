// Stand-in for the host server's enum metadata (plain, for running the connector here).
package com.kingdee.bos.metadata.resource;

import java.io.Serializable;

public class BizEnumInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String fullName;
    private final String alias;
    private final BizEnumValueCollection values = new BizEnumValueCollection();

    public BizEnumInfo(String fullName, String alias) {
        this.fullName = fullName;
        this.alias = alias;
    }

    public String getFullName() {
        return fullName;
    }

    public String getAlias() {
        return alias;
    }

    public BizEnumValueCollection getEnumValue() {
        return values;
    }

    public boolean equals(Object o) {
        return o instanceof BizEnumInfo && fullName.equals(((BizEnumInfo) o).fullName);
    }

    public int hashCode() {
        return fullName.hashCode();
    }

    public String toString() {
        return fullName;
    }
}
