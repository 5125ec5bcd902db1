// Stand-in for the host server's property metadata collection (plain, for running the connector here).
package com.kingdee.bos.metadata.entity;

import java.util.ArrayList;

public class PropertyCollection extends ArrayList<PropertyInfo> {
    private static final long serialVersionUID = 1L;
}
