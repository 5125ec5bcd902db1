// Stand-in for the host server's uuid primary key (plain, for running the connector here).
package com.kingdee.bos.dao.ormapping;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONAware;
import com.kingdee.bos.dao.IObjectPK;
import com.kingdee.bos.util.BOSUuid;

public class ObjectUuidPK implements IObjectPK, JSONAware {
    private static final long serialVersionUID = 1L;
    private final String id;

    public ObjectUuidPK(String id) {
        this.id = id;
    }

    public ObjectUuidPK(BOSUuid id) {
        this.id = id == null ? null : id.toString();
    }

    public boolean equals(Object o) {
        return o instanceof ObjectUuidPK && String.valueOf(id).equalsIgnoreCase(String.valueOf(((ObjectUuidPK) o).id));
    }

    public int hashCode() {
        return String.valueOf(id).toLowerCase().hashCode();
    }

    public String toString() {
        return id;
    }

    public String toJSONString() {
        return JSON.toJSONString(id);
    }
}
