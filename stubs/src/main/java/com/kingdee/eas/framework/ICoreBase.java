// Stand-in for the host server's entity business interface (plain, for running the connector here).
package com.kingdee.eas.framework;

import com.kingdee.bos.BOSException;
import com.kingdee.bos.Context;
import com.kingdee.bos.dao.IObjectPK;
import com.kingdee.bos.metadata.entity.EntityViewInfo;
import com.kingdee.bos.metadata.entity.FilterInfo;
import com.kingdee.bos.metadata.entity.SelectorItemCollection;
import com.kingdee.bos.metadata.entity.SorterItemCollection;
import com.kingdee.bos.util.BOSObjectType;
import com.kingdee.eas.common.EASBizException;

public interface ICoreBase {
    Context getContext();

    BOSObjectType getType();

    CoreBaseCollection getCollection(EntityViewInfo view) throws BOSException;

    CoreBaseCollection getCollection() throws BOSException;

    CoreBaseInfo getValue(IObjectPK pk) throws BOSException, EASBizException;

    CoreBaseInfo getValue(IObjectPK pk, SelectorItemCollection selector) throws BOSException, EASBizException;

    IObjectPK[] getPKList(FilterInfo filter, SorterItemCollection sorter) throws BOSException, EASBizException;

    boolean exists(IObjectPK pk) throws BOSException, EASBizException;

    IObjectPK[] delete(FilterInfo filter) throws BOSException, EASBizException;

    void delete(IObjectPK pk) throws BOSException, EASBizException;

    IObjectPK addnew(CoreBaseInfo info) throws BOSException, EASBizException;

    IObjectPK save(CoreBaseInfo info) throws BOSException, EASBizException;

    IObjectPK submit(CoreBaseInfo info) throws BOSException, EASBizException;

    void update(IObjectPK pk, CoreBaseInfo info) throws BOSException, EASBizException;

    void cancel(IObjectPK pk, CoreBaseInfo info) throws BOSException, EASBizException;

    void cancelCancel(IObjectPK pk, CoreBaseInfo info) throws BOSException, EASBizException;

    void revise(IObjectPK pk, CoreBaseInfo info) throws BOSException, EASBizException;
}
