// Stand-in for the host server's filter: conditions combined by a mask such as "#0 and #1" (plain, for running the connector here).
package com.kingdee.bos.metadata.entity;

import java.io.Serializable;

public class FilterInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final FilterItemCollection items = new FilterItemCollection();
    private String maskString;

    public FilterItemCollection getFilterItems() {
        return items;
    }

    public String getMaskString() {
        return maskString;
    }

    public void setMaskString(String mask) {
        maskString = mask;
    }

    public String toString() {
        return items + (maskString == null || maskString.trim().isEmpty() ? "" : " mask " + maskString);
    }
}
