// Stand-in for the host server's function metadata collection (plain, for running the connector here).
package com.kingdee.bos.metadata.function;

import java.util.ArrayList;

public class FunctionObjectCollection extends ArrayList<FunctionObjectInfo> {
    private static final long serialVersionUID = 1L;
}
