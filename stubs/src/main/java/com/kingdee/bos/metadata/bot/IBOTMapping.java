// Stand-in for the host server's BOTP mapping service (plain, for running the connector here).
package com.kingdee.bos.metadata.bot;

import com.kingdee.bos.BOSException;
import com.kingdee.eas.common.EASBizException;

public interface IBOTMapping {
    /** oql: "where name = '<name>'" (quotes doubled inside the value). */
    BOTMappingInfo getBOTMappingInfo(String oql) throws BOSException, EASBizException;

    /** The mapping whose id (BOSUuid text) is given. */
    BOTMappingInfo getBOTMappingInfoById(String id) throws BOSException, EASBizException;
}
