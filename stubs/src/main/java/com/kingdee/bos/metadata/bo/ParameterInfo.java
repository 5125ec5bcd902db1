// Stand-in for the host server's method parameter metadata (plain, for running the connector here).
package com.kingdee.bos.metadata.bo;

import java.io.Serializable;

public class ParameterInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final String alias;
    private final String metaDataRef;
    private final TypeReference type;

    public ParameterInfo(String name, String alias, TypeReference type, String metaDataRef) {
        this.name = name;
        this.alias = alias;
        this.type = type;
        this.metaDataRef = metaDataRef;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public String getDataType() {
        return type.toString();
    }

    public String getMetaDataRef() {
        return metaDataRef;
    }

    public TypeReference getParameterType() {
        return type;
    }

    public String toString() {
        return name;
    }
}
