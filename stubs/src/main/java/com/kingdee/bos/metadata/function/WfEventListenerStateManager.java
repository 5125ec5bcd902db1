// Stand-in for the host server's per-thread switch of workflow event listeners (plain, for running the connector here).
package com.kingdee.bos.metadata.function;

public final class WfEventListenerStateManager {
    private static final WfEventListenerStateManager INSTANCE = new WfEventListenerStateManager();
    private final ThreadLocal<Boolean> disabled = new ThreadLocal<Boolean>();

    private WfEventListenerStateManager() {
    }

    public static WfEventListenerStateManager getInstance() {
        return INSTANCE;
    }

    public void disableEventListener() {
        disabled.set(Boolean.TRUE);
    }

    public void enableEventListener() {
        disabled.remove();
    }

    public boolean isEventListenerEnabled() {
        return disabled.get() == null;
    }
}
