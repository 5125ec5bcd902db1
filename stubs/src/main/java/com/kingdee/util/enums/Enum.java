// Stand-in for the host server's enum value base class (plain, for running the connector here).
package com.kingdee.util.enums;

import java.io.Serializable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONAware;

public abstract class Enum implements Serializable, JSONAware {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final String alias;

    protected Enum(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public String toString() {
        return name;
    }

    public String toJSONString() {
        return JSON.toJSONString(name);
    }
}
