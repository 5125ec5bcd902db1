// Stand-in for the host server's metadata-typed entry value object (plain, for running the connector here).
package com.kingdee.eas.ep;

import com.kingdee.eas.framework.CoreBaseInfo;

public class CoreBillBaseCustomEntryInfo extends CoreBaseInfo {
    private static final long serialVersionUID = 1L;
}
