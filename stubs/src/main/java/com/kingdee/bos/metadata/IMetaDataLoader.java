// Stand-in for the host server's metadata loader (plain, for running the connector here).
package com.kingdee.bos.metadata;

import com.kingdee.bos.metadata.bo.BusinessObjectInfo;
import com.kingdee.bos.metadata.bot.BOTMappingInfo;
import com.kingdee.bos.metadata.entity.EntityObjectCollection;
import com.kingdee.bos.metadata.entity.EntityObjectInfo;
import com.kingdee.bos.metadata.facade.FacadeCollection;
import com.kingdee.bos.metadata.facade.FacadeInfo;
import com.kingdee.bos.metadata.function.FunctionObjectCollection;
import com.kingdee.bos.metadata.resource.BizEnumCollection;
import com.kingdee.bos.metadata.resource.BizEnumInfo;
import com.kingdee.bos.util.BOSObjectType;

public interface IMetaDataLoader {
    EntityObjectCollection getEntityCollection();

    BizEnumCollection getEnumCollection();

    FacadeCollection getFacadeCollection();

    FunctionObjectCollection getFunctionCollection();

    EntityObjectInfo getEntity(IMetaDataPK pk);

    EntityObjectInfo getEntity(BOSObjectType type);

    BizEnumInfo getEnum(IMetaDataPK pk);

    FacadeInfo getFacade(BOSObjectType type);

    BusinessObjectInfo getBusinessObject(IMetaDataPK pk);

    BusinessObjectInfo getBusinessObject(BOSObjectType type);

    IMetaDataPK getEntityObjectPK(BOSObjectType type);

    BOTMappingInfo getBOTMapping(String nameOrId);
}
