// Stand-in for the host server's service manager: runs the enabled services by priority (highest first).
package com.kingdee.bos.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.kingdee.bos.BOSException;

public final class ServiceManagerFactory {
    private static final IServiceManager MANAGER = new Manager();

    private ServiceManagerFactory() {
    }

    public static IServiceManager getServiceManager() throws CannotCreateServiceManagerException {
        return MANAGER;
    }

    private static final class Manager implements IServiceManager {
        private final Map<String, IService> services = new ConcurrentHashMap<String, IService>();
        private final Set<String> enabled = ConcurrentHashMap.newKeySet();

        public void registerService(IService service) {
            services.put(service.getName(), service);
        }

        public void enableService(String name) {
            enabled.add(name);
        }

        public void execute(IServiceContext ctx) throws ServiceExecutionException, BOSException {
            List<IService> list = new ArrayList<IService>();
            for (String name : enabled) {
                IService s = services.get(name);
                if (s != null) {
                    list.add(s);
                }
            }
            Collections.sort(list, new Comparator<IService>() {
                public int compare(IService a, IService b) {
                    return Integer.compare(b.getPriority(), a.getPriority());
                }
            });
            for (IService s : list) {
                s.execute(ctx);
            }
        }
    }
}
