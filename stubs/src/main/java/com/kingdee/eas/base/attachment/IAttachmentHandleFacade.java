// Stand-in for the host's attachment handling facade.
package com.kingdee.eas.base.attachment;

import java.util.List;

import com.kingdee.bos.BOSException;

public interface IAttachmentHandleFacade {
    void deleteAttachment(String boId, List<String> attachIds) throws BOSException;
}
