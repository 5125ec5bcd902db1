// Stand-in for the host server's context factory (shadow and user contexts of a data center).
package com.kingdee.bos.service.job.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.kingdee.bos.BOSException;
import com.kingdee.bos.Context;

import standin.host.Host;

public final class Ctx {
    private static final Map<String, Context> SHADOWS = new ConcurrentHashMap<String, Context>();

    private Ctx() {
    }

    public static Context newShadowContext(String dataCenter) {
        return new Context(dataCenter, Host.ADMIN_ID, null);
    }

    public static Context getShadowContext(String dataCenter) {
        Context ctx = SHADOWS.get(dataCenter);
        if (ctx == null) {
            ctx = newShadowContext(dataCenter);
            SHADOWS.put(dataCenter, ctx);
        }
        return ctx;
    }

    public static Context getContext(String dataCenter, String userId, String orgId, Object options) throws BOSException {
        if (Host.jndi(dataCenter) == null) {
            throw new BOSException("unknown data center: " + dataCenter);
        }
        return new Context(dataCenter, userId, orgId);
    }
}
