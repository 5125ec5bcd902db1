// Stand-in for the host's attachment helper.
package com.kingdee.eas.base.attachment.common;

import com.kingdee.bos.BOSException;
import com.kingdee.bos.Context;
import com.kingdee.eas.base.attachment.AttachmentFactory;
import com.kingdee.eas.base.attachment.IAttachment;

public final class AttachmentHelper {
    private AttachmentHelper() {
    }

    public static IAttachment getIAttachment(Context ctx) throws BOSException {
        return AttachmentFactory.getLocalInstance(ctx);
    }
}
