// Stand-in for the host server's BOTP manager: copies the mapped fields of the metadata's BOTP mapping (plain, for running the connector here).
package com.kingdee.eas.base.btp;

import java.util.List;
import java.util.Map;

import com.kingdee.bos.BOSException;
import com.kingdee.bos.BOSObjectFactory;
import com.kingdee.bos.Context;
import com.kingdee.bos.dao.IObjectPK;
import com.kingdee.bos.dao.IObjectValue;
import com.kingdee.bos.dao.ormapping.ObjectUuidPK;
import com.kingdee.bos.metadata.IMetaDataLoader;
import com.kingdee.bos.metadata.MetaDataLoaderFactory;
import com.kingdee.bos.metadata.MetaDataPK;
import com.kingdee.bos.metadata.bot.BOTMappingFactory;
import com.kingdee.bos.metadata.bot.BOTMappingInfo;
import com.kingdee.bos.metadata.entity.EntityObjectInfo;
import com.kingdee.bos.service.job.util.DbConnector;
import com.kingdee.eas.common.EASBizException;
import com.kingdee.eas.framework.CoreBaseCollection;
import com.kingdee.eas.framework.CoreBaseInfo;
import com.kingdee.eas.framework.ICoreBase;

import standin.orm.GenericCoreBase;

public final class BTPManagerFactory {
    private BTPManagerFactory() {
    }

    public static IBTPManager getLocalInstance(final Context ctx) {
        return new IBTPManager() {
            public BTPTransformResult transformForBotp(String[] srcBillIds, Object srcFilter, List destBills, Object option,
                    String destEntity, IObjectPK mappingPk, String srcEntity) throws BOSException, EASBizException {
                BOTMappingInfo mapping = BOTMappingFactory.getLocalInstance(ctx).getBOTMappingInfoById(mappingPk.toString());
                IMetaDataLoader loader = MetaDataLoaderFactory.getMetaDataLoader(ctx);
                EntityObjectInfo src = loader.getEntity(MetaDataPK.create(srcEntity));
                EntityObjectInfo dest = loader.getEntity(MetaDataPK.create(destEntity));
                ICoreBase srcFinder = (ICoreBase) BOSObjectFactory.createBOSObject(ctx, src.getType());
                ICoreBase destFinder = (ICoreBase) BOSObjectFactory.createBOSObject(ctx, dest.getType());
                CoreBaseCollection result = new CoreBaseCollection();
                // the whole batch is one transaction: a refused source bill leaves no target bill behind
                boolean owner = DbConnector.begin();
                boolean ok = false;
                try {
                    for (String id : srcBillIds) {
                        IObjectValue source = srcFinder.getValue(new ObjectUuidPK(id));
                        CoreBaseInfo target = GenericCoreBase.newInfo(dest);
                        for (Map.Entry<String, String> e : mapping.getFieldMappings().entrySet()) {
                            target.put(e.getKey(), source.get(e.getValue()));
                        }
                        destFinder.save(target);
                        result.addObject(target);
                    }
                    ok = true;
                } finally {
                    DbConnector.end(owner, ok);
                }
                return new BTPTransformResult(result);
            }
        };
    }
}
