// Stand-in for the host server's event-to-method link metadata (plain, for running the connector here).
package com.kingdee.bos.metadata.event;

import java.io.Serializable;

import com.kingdee.bos.metadata.bo.MethodInfo;

public class EventMethodInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final MethodInfo methodRef;

    public EventMethodInfo(MethodInfo methodRef) {
        this.methodRef = methodRef;
    }

    public MethodInfo getMethodRef() {
        return methodRef;
    }
}
