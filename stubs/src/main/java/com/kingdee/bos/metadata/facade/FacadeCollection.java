// Stand-in for the host server's facade metadata collection (plain, for running the connector here).
package com.kingdee.bos.metadata.facade;

import java.util.ArrayList;

public class FacadeCollection extends ArrayList<FacadeInfo> {
    private static final long serialVersionUID = 1L;
}
