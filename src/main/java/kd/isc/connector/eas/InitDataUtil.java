/*
 * Maps an initialization item name to a freshly created handler on each call; any other name
 * raises a business exception.
 */
package kd.isc.connector.eas;

import kd.isc.iscb.util.except.IscBizException;

/**
 * 按初始化项名称取处理器：authority（权限）、binding（事件绑定）
 */
public class InitDataUtil {
    public static final String AUTHORITY = "authority";
    public static final String BINDING = "binding";

    public static InitDataHandler getHandler(String item) {
        // Calling equals on the constant keeps a null item from throwing a NullPointerException;
        // null falls through to the exception below.
        if (AUTHORITY.equals(item)) {
            return new AuthorityHandler();
        }
        if (BINDING.equals(item)) {
            return new BindingHandler();
        }
        throw new IscBizException("不支持的初始化项：" + item);
    }
}
