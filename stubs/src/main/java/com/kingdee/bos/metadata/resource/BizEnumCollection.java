// Stand-in for the host server's enum metadata collection (plain, for running the connector here).
package com.kingdee.bos.metadata.resource;

import java.util.ArrayList;

public class BizEnumCollection extends ArrayList<BizEnumInfo> {
    private static final long serialVersionUID = 1L;
}
