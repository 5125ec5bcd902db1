// Stand-in for the host server's enum value metadata collection (plain, for running the connector here).
package com.kingdee.bos.metadata.resource;

import java.util.ArrayList;

public class BizEnumValueCollection extends ArrayList<BizEnumValueInfo> {
    private static final long serialVersionUID = 1L;
}
