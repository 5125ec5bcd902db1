// Stand-in for the host server's object id (36-char UUID + 8 hex chars of bostype; plain, for running the connector here).
package com.kingdee.bos.util;

import java.io.Serializable;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONAware;

public final class BOSUuid implements Serializable, JSONAware {
    private static final long serialVersionUID = 1L;
    private final String id;

    private BOSUuid(String id) {
        this.id = id;
    }

    public static BOSUuid read(String id) {
        if (id == null || id.trim().length() != 44) {
            throw new IllegalArgumentException("invalid BOSUuid: " + id);
        }
        return new BOSUuid(id.trim());
    }

    public static BOSUuid create(String bostype) {
        return new BOSUuid(UUID.randomUUID().toString() + BOSObjectType.create(bostype).toString());
    }

    public BOSObjectType getType() {
        return BOSObjectType.create(id.substring(36));
    }

    public boolean equals(Object o) {
        return o instanceof BOSUuid && id.equalsIgnoreCase(((BOSUuid) o).id);
    }

    public int hashCode() {
        return id.toLowerCase().hashCode();
    }

    public String toString() {
        return id;
    }

    public String toJSONString() {
        return JSON.toJSONString(id);
    }
}
