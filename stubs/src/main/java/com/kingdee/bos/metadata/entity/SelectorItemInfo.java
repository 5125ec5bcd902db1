// Stand-in for the host server's selected property path (plain, for running the connector here).
package com.kingdee.bos.metadata.entity;

import java.io.Serializable;

public class SelectorItemInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String propertyName;

    public SelectorItemInfo(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String toString() {
        return propertyName;
    }
}
