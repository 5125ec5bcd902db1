// Stand-in for the host server's per-thread service state (special services enabled for a call).
package com.kingdee.bos.service;

import java.util.HashSet;
import java.util.Set;

public final class ServiceStateManager {
    private static final ServiceStateManager INSTANCE = new ServiceStateManager();
    private final ThreadLocal<ServiceState> state = new ThreadLocal<ServiceState>();

    public static ServiceStateManager getInstance() {
        return INSTANCE;
    }

    public void setServiceState(ServiceState s) {
        state.set(s);
    }

    public static class ServiceState {
        private final Set<String> special = new HashSet<String>();

        public void enableSpecialService(String name) {
            special.add(name);
        }
    }
}
