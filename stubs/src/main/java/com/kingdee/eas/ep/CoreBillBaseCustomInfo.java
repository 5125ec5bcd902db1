// Stand-in for the host server's metadata-typed bill value object (plain, for running the connector here).
package com.kingdee.eas.ep;

import com.kingdee.eas.framework.CoreBillBaseInfo;

public class CoreBillBaseCustomInfo extends CoreBillBaseInfo {
    private static final long serialVersionUID = 1L;
}
