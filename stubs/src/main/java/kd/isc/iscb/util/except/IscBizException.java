// Stand-in for the integration utility library: the unchecked business exception whose message reaches the caller.
package kd.isc.iscb.util.except;

public class IscBizException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public IscBizException(String message) {
        super(message);
    }

    public IscBizException(String message, Throwable cause) {
        super(message, cause);
    }

    public IscBizException(Throwable cause) {
        super(cause == null ? null : cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }
}
