// Stand-in for the host server's user-facing exception (resource key plus arguments).
package com.kingdee.exception;

import java.util.ArrayList;
import java.util.List;

import com.kingdee.bos.BOSException;

public class FriendlyBOSException extends BOSException {
    private static final long serialVersionUID = 1L;
    private final String key;
    private final List<String> args = new ArrayList<String>();

    public FriendlyBOSException(String key, Object[] args, Throwable cause) {
        super(key, cause);
        this.key = key;
        if (args != null) {
            for (Object a : args) {
                this.args.add(String.valueOf(a));
            }
        }
    }

    public void addArg(String arg) {
        args.add(arg);
    }

    public String getMessage() {
        return args.isEmpty() ? key : key + " " + args;
    }
}
