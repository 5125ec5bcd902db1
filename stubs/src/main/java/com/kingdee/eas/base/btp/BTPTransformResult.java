// Stand-in for the host server's BOTP transform result (plain, for running the connector here).
package com.kingdee.eas.base.btp;

import com.kingdee.bos.dao.IObjectCollection;

public class BTPTransformResult {
    private final IObjectCollection bills;

    public BTPTransformResult(IObjectCollection bills) {
        this.bills = bills;
    }

    public IObjectCollection getBills() {
        return bills;
    }
}
