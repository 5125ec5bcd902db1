// Stand-in for the host server's function operation metadata collection (plain, for running the connector here).
package com.kingdee.bos.metadata.function;

import java.util.ArrayList;

public class OperationCollection extends ArrayList<OperationInfo> {
    private static final long serialVersionUID = 1L;
}
