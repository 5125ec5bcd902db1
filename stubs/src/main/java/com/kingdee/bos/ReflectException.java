// Stand-in for the host server's reflection exception.
package com.kingdee.bos;

public class ReflectException extends BOSException {
    private static final long serialVersionUID = 1L;

    public ReflectException() {
    }

    public ReflectException(String message) {
        super(message);
    }

    public ReflectException(Throwable cause) {
        super(cause);
    }

    public ReflectException(String message, Throwable cause) {
        super(message, cause);
    }
}
