// Stand-in for the host server's list of sort items (plain, for running the connector here).
package com.kingdee.bos.metadata.entity;

import java.util.ArrayList;

public class SorterItemCollection extends ArrayList<SorterItemInfo> {
    private static final long serialVersionUID = 1L;
}
