/*
 * Runs a caller-named data handler class on the target data and returns its id, type and entry
 * mappings. A class implementing TargetDataHandler is instantiated and given the connector
 * context. Any other class must declare a static exec(Context, Map, Map), which receives a BOS
 * context built for proxy_user. exec wraps any exception from loading, lookup or the call as
 * BIZ_ERROR.
 */
package kd.isc.connector.eas.e;

import com.kingdee.bos.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.connector.eas.EasSideError;
import kd.isc.connector.eas.Util;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.server.AbstractCommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.connector.server.TargetDataHandler;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.ReflectionUtil;

public class EasCallDataHandler extends AbstractCommandExecutor{

	@Override
	protected Object exec(ConnectorContext ctx, Map<String, Object> params) {
		try {
			return innerExec(ctx, params);
		} catch (Exception e) {
			throw EasSideError.BIZ_ERROR.wrap(e);
		}
	}


	@SuppressWarnings("unchecked")
	private Object innerExec(ConnectorContext ctx, Map<String, Object> params) throws ClassNotFoundException,
	        NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Map<String, Object> data = (Map<String, Object>) params.get("data");
		Map<String, List<String>> judgeFields = (Map<String, List<String>>) params.get("judgeFields");
		String proxy_user = D.s(params.get("proxy_user"));
		String className = D.s(params.get("target_data_handler"));
		Class<?> proxyClass = Class.forName(className);
		Map<String, Object> result = new HashMap<String, Object>();
		if(TargetDataHandler.class.isAssignableFrom(proxyClass)){
			TargetDataHandler h = (TargetDataHandler)ReflectionUtil.newInstance(className);
			Response res = h.exec(ctx, data, judgeFields, proxy_user);
			result.put("id", res.getId());
			result.put("type", res.getType().name());
			result.put("$entry_mapping", res.getEntryMappings());
		} else {
			// getDeclaredMethod finds only a method declared on that class itself, and invoke with
			// a null target works only for a static method. The returned map's type value is
			// passed on as given, whereas the interface path converts the enum to its name.
			Context bos_context = Util.generateBosCtx(ctx, proxy_user);
			Method proxyMethod = proxyClass.getDeclaredMethod("exec", Context.class, Map.class, Map.class);
			Map<String, Object> retVal = (Map<String, Object>)proxyMethod.invoke(null, bos_context, data, judgeFields);
			result.put("id", retVal.get("id"));
			result.put("type", retVal.get("type"));
			result.put("$entry_mapping", retVal.get("$entry_mapping"));
		}
		return result;
	}

	public String getCommand() {
		return "call_data_handler";
	}

}
