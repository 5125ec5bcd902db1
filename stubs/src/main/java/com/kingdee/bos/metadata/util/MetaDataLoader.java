// Stand-in for the host server's static metadata lookups (plain, for running the connector here).
package com.kingdee.bos.metadata.util;

import com.kingdee.bos.BOSException;
import com.kingdee.bos.Context;
import com.kingdee.bos.MissingMetaDataException;
import com.kingdee.bos.metadata.IMetaDataPK;
import com.kingdee.bos.metadata.MetaDataLoaderFactory;
import com.kingdee.bos.metadata.bo.BusinessObjectInfo;
import com.kingdee.bos.metadata.facade.FacadeInfo;
import com.kingdee.bos.metadata.function.FunctionObjectCollection;
import com.kingdee.bos.metadata.function.FunctionObjectInfo;

public final class MetaDataLoader {
    private MetaDataLoader() {
    }

    public static FacadeInfo getFacade(Context ctx, IMetaDataPK pk) throws BOSException {
        BusinessObjectInfo o = MetaDataLoaderFactory.getLocalMetaDataLoader(ctx).getBusinessObject(pk);
        if (!(o instanceof FacadeInfo)) {
            throw new MissingMetaDataException("facade not found: " + pk);
        }
        return (FacadeInfo) o;
    }

    public static FunctionObjectInfo getFunction(Context ctx, IMetaDataPK pk) throws BOSException {
        BusinessObjectInfo o = MetaDataLoaderFactory.getLocalMetaDataLoader(ctx).getBusinessObject(pk);
        if (!(o instanceof FunctionObjectInfo)) {
            throw new MissingMetaDataException("function not found: " + pk);
        }
        return (FunctionObjectInfo) o;
    }

    public static FunctionObjectCollection getFunctions(Context ctx) throws BOSException {
        return MetaDataLoaderFactory.getLocalMetaDataLoader(ctx).getFunctionCollection();
    }
}
