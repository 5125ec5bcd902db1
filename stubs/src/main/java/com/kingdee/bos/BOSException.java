// Stand-in for the host server's checked base exception.
package com.kingdee.bos;

public class BOSException extends Exception {
    private static final long serialVersionUID = 1L;

    public BOSException() {
    }

    public BOSException(String message) {
        super(message);
    }

    public BOSException(Throwable cause) {
        super(cause);
    }

    public BOSException(String message, Throwable cause) {
        super(message, cause);
    }
}
