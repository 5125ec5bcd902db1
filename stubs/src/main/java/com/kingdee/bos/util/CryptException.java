// Stand-in for the host server's crypt exception.
package com.kingdee.bos.util;

public class CryptException extends Exception {
    private static final long serialVersionUID = 1L;

    public CryptException() {
    }

    public CryptException(String message) {
        super(message);
    }

    public CryptException(Throwable cause) {
        super(cause);
    }

    public CryptException(String message, Throwable cause) {
        super(message, cause);
    }
}
