// Stand-in for the host server's BOTP manager interface (plain, for running the connector here).
package com.kingdee.eas.base.btp;

import java.util.List;

import com.kingdee.bos.BOSException;
import com.kingdee.bos.dao.IObjectPK;
import com.kingdee.eas.common.EASBizException;

public interface IBTPManager {
    /** Creates and saves one destination bill per source bill, copying the mapped fields. */
    BTPTransformResult transformForBotp(String[] srcBillIds, Object srcFilter, List destBills, Object option,
            String destEntity, IObjectPK mappingPk, String srcEntity) throws BOSException, EASBizException;
}
