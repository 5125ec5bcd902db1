// Stand-in for the host server's sort item (plain, for running the connector here).
package com.kingdee.bos.metadata.entity;

import java.io.Serializable;

import com.kingdee.bos.metadata.data.SortType;

public class SorterItemInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String propertyName;
    private SortType sortType = SortType.ASCEND;

    public SorterItemInfo(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public SortType getSortType() {
        return sortType;
    }

    public void setSortType(SortType t) {
        sortType = t;
    }

    public String toString() {
        return propertyName + " " + sortType;
    }
}
