// Stand-in for the host server's entity view: selector, filter and sorter (plain, for running the connector here).
package com.kingdee.bos.metadata.entity;

import java.io.Serializable;

public class EntityViewInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private SelectorItemCollection selector;
    private FilterInfo filter;
    private SorterItemCollection sorter;

    public SelectorItemCollection getSelector() {
        return selector;
    }

    public void setSelector(SelectorItemCollection s) {
        selector = s;
    }

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo f) {
        filter = f;
    }

    public SorterItemCollection getSorter() {
        return sorter;
    }

    public void setSorter(SorterItemCollection s) {
        sorter = s;
    }

    public String toString() {
        return "select " + selector + " where " + filter + (sorter == null ? "" : " order by " + sorter);
    }
}
