/*
 * Runs the callback handler class named in the request with the data map and returns true once it
 * completes. CallbackHandler implementors are instantiated and called with the connector context.
 * Other classes must declare a static handle(Context, Map), which is invoked with a BOS context
 * built without a proxy user. Every failure is wrapped as EasSideError.BIZ_ERROR.
 */
package kd.isc.connector.eas.e;

import com.kingdee.bos.Context;

import java.lang.reflect.Method;
import java.util.Map;

import kd.isc.connector.eas.EasSideError;
import kd.isc.connector.eas.Util;
import kd.isc.iscb.util.connector.server.AbstractCommandExecutor;
import kd.isc.iscb.util.connector.server.CallbackHandler;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.ReflectionUtil;

/**
 * 调用回调处理，只提供类名。
 * 只做本地调用和反射调用
 *
 */
public class EasCallbackHandler extends AbstractCommandExecutor {

	public String getCommand() {
		return "invoke_callback_handler";
	}

	@Override
	protected Object exec(ConnectorContext ctx, Map<String, Object> params) {
		try {
			String className = D.s(params.get("callback_handler"));
			Map<String, Object> data = (Map<String, Object>) params.get("data");
			Class<?> proxyClass = Class.forName(className);
			if(CallbackHandler.class.isAssignableFrom(proxyClass)){
				CallbackHandler h = (CallbackHandler)ReflectionUtil.newInstance(className);
				h.handle(ctx, data);
			} else {
				Context bos_context = Util.generateBosCtx(ctx, null);
				Method proxyMethod = proxyClass.getDeclaredMethod("handle", Context.class, Map.class);
				proxyMethod.invoke(null, bos_context, data);
			}
			return true;
		} catch (Exception e) {
			throw EasSideError.BIZ_ERROR.wrap(e);
		}
	}

}
