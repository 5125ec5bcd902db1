// Stand-in for the host server's class-not-found exception.
package com.kingdee.bos;

public class BOSClassNotFoundException extends BOSException {
    private static final long serialVersionUID = 1L;

    public BOSClassNotFoundException() {
    }

    public BOSClassNotFoundException(String message) {
        super(message);
    }

    public BOSClassNotFoundException(Throwable cause) {
        super(cause);
    }

    public BOSClassNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
