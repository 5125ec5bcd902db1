// Stand-in for the host server's method metadata collection (plain, for running the connector here).
package com.kingdee.bos.metadata.bo;

import java.util.ArrayList;

public class MethodCollection extends ArrayList<MethodInfo> {
    private static final long serialVersionUID = 1L;
}
