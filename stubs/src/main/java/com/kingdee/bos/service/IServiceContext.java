// Stand-in for the host server's business-operation context seen by services.
package com.kingdee.bos.service;

import com.kingdee.bos.Context;
import com.kingdee.bos.metadata.IMetaDataPK;
import com.kingdee.bos.util.BOSObjectType;

public interface IServiceContext {
    Object[] getOperationParameters();

    IMetaDataPK getOperationPK();

    BOSObjectType getMetaType();

    BOSObjectType getBoType();

    Context getContext();

    int getExecutionMode();
}
