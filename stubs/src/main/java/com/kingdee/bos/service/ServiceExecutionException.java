// Stand-in for the host server's service execution exception.
package com.kingdee.bos.service;

import com.kingdee.bos.BOSException;

public class ServiceExecutionException extends BOSException {
    private static final long serialVersionUID = 1L;

    public ServiceExecutionException() {
    }

    public ServiceExecutionException(String message) {
        super(message);
    }

    public ServiceExecutionException(Throwable cause) {
        super(cause);
    }

    public ServiceExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
