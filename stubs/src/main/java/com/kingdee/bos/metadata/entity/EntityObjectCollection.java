// Stand-in for the host server's entity metadata collection (plain, for running the connector here).
package com.kingdee.bos.metadata.entity;

import java.util.ArrayList;

public class EntityObjectCollection extends ArrayList<EntityObjectInfo> {
    private static final long serialVersionUID = 1L;
}
