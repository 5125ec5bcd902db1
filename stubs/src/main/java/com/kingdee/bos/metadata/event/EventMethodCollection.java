// Stand-in for the host server's event method metadata collection (plain, for running the connector here).
package com.kingdee.bos.metadata.event;

import java.util.ArrayList;

public class EventMethodCollection extends ArrayList<EventMethodInfo> {
    private static final long serialVersionUID = 1L;
}
