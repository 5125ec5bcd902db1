// Stand-in for the host server's business object factory: entity → generic ORM finder, facade → its implementation (plain, for running the connector here).
package com.kingdee.bos;

import java.lang.reflect.Constructor;

import com.kingdee.bos.metadata.IMetaDataLoader;
import com.kingdee.bos.metadata.MetaDataLoaderFactory;
import com.kingdee.bos.metadata.entity.EntityObjectInfo;
import com.kingdee.bos.metadata.facade.FacadeInfo;
import com.kingdee.bos.util.BOSObjectType;

import standin.orm.GenericCoreBase;

public final class BOSObjectFactory {
    private BOSObjectFactory() {
    }

    public static Object createBOSObject(Context ctx, BOSObjectType type) throws BOSException {
        IMetaDataLoader loader = MetaDataLoaderFactory.getMetaDataLoader(ctx);
        EntityObjectInfo entity = loader.getEntity(type);
        if (entity != null) {
            return new GenericCoreBase(ctx, entity);
        }
        FacadeInfo facade = loader.getFacade(type);
        if (facade == null) {
            throw new BOSException("no business object of type " + type);
        }
        try {
            Class<?> c = Class.forName(facade.getImplClassName());
            for (Constructor<?> k : c.getConstructors()) {
                if (k.getParameterTypes().length == 1 && k.getParameterTypes()[0] == Context.class) {
                    return k.newInstance(ctx);
                }
            }
            return c.newInstance();
        } catch (Exception e) {
            throw new BOSException("cannot create facade " + facade.getFullName(), e);
        }
    }
}
