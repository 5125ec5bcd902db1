// Stand-in for the host server's business object type (8 hex chars; plain, for running the connector here).
package com.kingdee.bos.util;

import java.io.Serializable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONAware;

public final class BOSObjectType implements Serializable, JSONAware {
    private static final long serialVersionUID = 1L;
    private final String type;

    private BOSObjectType(String type) {
        this.type = type;
    }

    public static BOSObjectType create(String type) {
        if (type == null || type.trim().length() == 0) {
            throw new IllegalArgumentException("empty bostype");
        }
        return new BOSObjectType(type.trim().toUpperCase());
    }

    public boolean equals(Object o) {
        return o instanceof BOSObjectType && type.equals(((BOSObjectType) o).type);
    }

    public int hashCode() {
        return type.hashCode();
    }

    public String toString() {
        return type;
    }

    public String toJSONString() {
        return JSON.toJSONString(type);
    }
}
