// Stand-in for the host server's bill value object (plain, for running the connector here).
package com.kingdee.eas.framework;

public class CoreBillBaseInfo extends CoreBaseInfo {
    private static final long serialVersionUID = 1L;
}
