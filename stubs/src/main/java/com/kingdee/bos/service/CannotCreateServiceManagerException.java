// Stand-in for the host server's service-manager creation exception.
package com.kingdee.bos.service;

import com.kingdee.bos.BOSException;

public class CannotCreateServiceManagerException extends BOSException {
    private static final long serialVersionUID = 1L;

    public CannotCreateServiceManagerException() {
    }

    public CannotCreateServiceManagerException(String message) {
        super(message);
    }

    public CannotCreateServiceManagerException(Throwable cause) {
        super(cause);
    }

    public CannotCreateServiceManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
