// Stand-in for the host server's business-operation context (params[0] is the Context).
package com.kingdee.bos.service;

import com.kingdee.bos.Context;
import com.kingdee.bos.metadata.IMetaDataPK;
import com.kingdee.bos.util.BOSObjectType;

public class ServiceContext implements IServiceContext {
    private final BOSObjectType boType;
    private final BOSObjectType metaType;
    private final IMetaDataPK methodPK;
    private final Object[] params;
    private int mode;

    public ServiceContext(BOSObjectType boType, BOSObjectType metaType, IMetaDataPK methodPK, Object[] params) {
        this.boType = boType;
        this.metaType = metaType;
        this.methodPK = methodPK;
        this.params = params;
    }

    public Object[] getOperationParameters() {
        return params;
    }

    public IMetaDataPK getOperationPK() {
        return methodPK;
    }

    public BOSObjectType getMetaType() {
        return metaType;
    }

    public BOSObjectType getBoType() {
        return boType;
    }

    public Context getContext() {
        return params != null && params.length > 0 && params[0] instanceof Context ? (Context) params[0] : null;
    }

    public int getExecutionMode() {
        return mode;
    }

    public void setExecutionMode(int mode) {
        this.mode = mode;
    }
}
