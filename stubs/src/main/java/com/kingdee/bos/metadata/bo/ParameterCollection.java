// Stand-in for the host server's parameter metadata collection (plain, for running the connector here).
package com.kingdee.bos.metadata.bo;

import java.util.ArrayList;

public class ParameterCollection extends ArrayList<ParameterInfo> {
    private static final long serialVersionUID = 1L;
}
