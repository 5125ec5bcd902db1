// Stand-in for the host server's call context (data center, user, org, attributes).
package com.kingdee.bos;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Context implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String dc;
    private final String userId;
    private final String orgId;
    private final Map<String, Object> attrs = new HashMap<String, Object>();

    public Context(String dc) {
        this(dc, null, null);
    }

    public Context(String dc, String userId, String orgId) {
        this.dc = dc;
        this.userId = userId;
        this.orgId = orgId;
    }

    public String getAIS() {
        return dc;
    }

    public String getUserId() {
        return userId;
    }

    public String getOrgId() {
        return orgId;
    }

    public Object put(String key, Object value) {
        return attrs.put(key, value);
    }

    public Object get(String key) {
        return attrs.get(key);
    }

    public Locale getLocale() {
        return Locale.CHINA;
    }

    public String toString() {
        return "Context[" + dc + "," + userId + "]";
    }
}
