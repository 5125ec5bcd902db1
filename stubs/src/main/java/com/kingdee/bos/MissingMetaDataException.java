// Stand-in for the host server's missing-metadata exception.
package com.kingdee.bos;

public class MissingMetaDataException extends BOSException {
    private static final long serialVersionUID = 1L;

    public MissingMetaDataException() {
    }

    public MissingMetaDataException(String message) {
        super(message);
    }

    public MissingMetaDataException(Throwable cause) {
        super(cause);
    }

    public MissingMetaDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
