// Stand-in for the host's attachment business interface.
package com.kingdee.eas.base.attachment;

import com.kingdee.bos.BOSException;
import com.kingdee.bos.dao.IObjectPK;
import com.kingdee.bos.metadata.entity.SelectorItemCollection;
import com.kingdee.eas.common.EASBizException;

public interface IAttachment {
    boolean exists(IObjectPK pk) throws BOSException, EASBizException;

    AttachmentInfo getAttachmentInfo(IObjectPK pk, SelectorItemCollection selector) throws BOSException, EASBizException;
}
