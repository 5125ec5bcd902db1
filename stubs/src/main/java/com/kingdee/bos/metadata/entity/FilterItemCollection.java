// Stand-in for the host server's list of filter conditions (plain, for running the connector here).
package com.kingdee.bos.metadata.entity;

import java.util.ArrayList;

public class FilterItemCollection extends ArrayList<FilterItemInfo> {
    private static final long serialVersionUID = 1L;
}
