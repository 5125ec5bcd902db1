// Stand-in for the host server's list of selected property paths (plain, for running the connector here).
package com.kingdee.bos.metadata.entity;

import java.util.ArrayList;

public class SelectorItemCollection extends ArrayList<SelectorItemInfo> {
    private static final long serialVersionUID = 1L;

    public boolean add(String propertyName) {
        return add(new SelectorItemInfo(propertyName));
    }
}
