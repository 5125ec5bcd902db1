// Stand-in for the host server's function helper: primary keys and value objects from a business object id.
package com.kingdee.bos.service.job.wrapper;

import com.kingdee.bos.BOSException;
import com.kingdee.bos.BOSObjectFactory;
import com.kingdee.bos.Context;
import com.kingdee.bos.dao.IObjectPK;
import com.kingdee.bos.dao.IObjectValue;
import com.kingdee.bos.dao.ormapping.ObjectUuidPK;
import com.kingdee.bos.util.BOSUuid;
import com.kingdee.eas.common.EASBizException;
import com.kingdee.eas.framework.ICoreBase;

public final class FunctionHelper {
    private FunctionHelper() {
    }

    public static IObjectPK createPKbyBoId(String boId) throws BOSException {
        return new ObjectUuidPK(boId);
    }

    public static IObjectValue createObjectValueByBoId(String boId, Context ctx) throws BOSException {
        BOSUuid id = BOSUuid.read(boId);
        ICoreBase finder = (ICoreBase) BOSObjectFactory.createBOSObject(ctx, id.getType());
        try {
            return finder.getValue(new ObjectUuidPK(id));
        } catch (EASBizException e) {
            throw new BOSException(e);
        }
    }
}
