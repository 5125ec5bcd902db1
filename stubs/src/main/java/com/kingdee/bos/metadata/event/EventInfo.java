// Stand-in for the host server's entity event metadata (plain, for running the connector here).
package com.kingdee.bos.metadata.event;

import java.io.Serializable;

public class EventInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final EventMethodCollection eventMethods = new EventMethodCollection();

    public EventInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public EventMethodCollection getEventMethods() {
        return eventMethods;
    }

    public String toString() {
        return name;
    }
}
