// Stand-in for the host server's business exception.
package com.kingdee.eas.common;

import com.kingdee.bos.BOSException;

public class EASBizException extends BOSException {
    private static final long serialVersionUID = 1L;

    public EASBizException() {
    }

    public EASBizException(String message) {
        super(message);
    }

    public EASBizException(Throwable cause) {
        super(cause);
    }

    public EASBizException(String message, Throwable cause) {
        super(message, cause);
    }
}
