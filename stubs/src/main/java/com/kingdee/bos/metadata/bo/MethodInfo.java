// Stand-in for the host server's method metadata (plain, for running the connector here).
package com.kingdee.bos.metadata.bo;

import java.io.Serializable;

public class MethodInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final String alias;
    private final String innerID;
    private final TypeReference returnType;
    private final String metaDataRef;
    private final TransactionAttribute transaction;
    private final ParameterCollection parameters = new ParameterCollection();

    public MethodInfo(String name, String alias, String innerID, TypeReference returnType, String metaDataRef,
            TransactionAttribute transaction) {
        this.name = name;
        this.alias = alias;
        this.innerID = innerID;
        this.returnType = returnType;
        this.metaDataRef = metaDataRef;
        this.transaction = transaction;
    }

    public String getName() {
        return name;
    }

    public String getRealName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public String getInnerID() {
        return innerID;
    }

    public ParameterCollection getParameters() {
        return parameters;
    }

    public TypeReference getReturnValueType() {
        return returnType;
    }

    public String getMetaDataRef() {
        return metaDataRef;
    }

    public AccessLevel getAccessLevel() {
        return AccessLevel.PUBLIC;
    }

    public TransactionAttribute getTransactionAttribute() {
        return transaction;
    }

    public String toString() {
        return name;
    }
}
