// Stand-in for the host's attachment manager factory.
package com.kingdee.eas.base.attachment.common;

import com.kingdee.bos.Context;

public final class AttachmentManagerFactory {
    private AttachmentManagerFactory() {
    }

    public static AttachmentServerManager getServerManager(Context ctx) {
        return new AttachmentServerManager(ctx);
    }
}
