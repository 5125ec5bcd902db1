// Stand-in for the host workflow engine's checked exception.
package com.kingdee.bos.workflow;

import com.kingdee.bos.BOSException;

public class WfException extends BOSException {
    private static final long serialVersionUID = 1L;

    public WfException(String message) {
        super(message);
    }

    public WfException(Throwable cause) {
        super(cause);
    }

    public WfException(String message, Throwable cause) {
        super(message, cause);
    }
}
