// Stand-in for the host server's entity event metadata collection (plain, for running the connector here).
package com.kingdee.bos.metadata.event;

import java.util.ArrayList;

public class EventCollection extends ArrayList<EventInfo> {
    private static final long serialVersionUID = 1L;
}
