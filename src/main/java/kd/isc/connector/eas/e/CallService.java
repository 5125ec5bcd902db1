/*
 * Runs a named method of a business object for the "call_service" command. exec checks EXECUTE
 * permission on the service name and builds a BOS context for the optional proxy user.
 * invokeMethod loads the object's metadata and resolves the method by name and parameter count.
 * convertParam then turns the caller's named arguments into a positional array by passing each
 * through cast and innerCast. The proxy call's result is returned as script-friendly data through
 * simplifyData. The BOS context is placed on the thread for the whole invocation and removed
 * afterwards, even when the call fails.
 */
package kd.isc.connector.eas.e;

import com.alibaba.fastjson.JSON;
import com.kingdee.bos.BOSException;
import com.kingdee.bos.Context;
import com.kingdee.bos.dao.IObjectValue;
import com.kingdee.bos.metadata.IMetaDataLoader;
import com.kingdee.bos.metadata.MetaDataLoaderFactory;
import com.kingdee.bos.metadata.bo.BusinessObjectInfo;
import com.kingdee.bos.metadata.bo.MethodInfo;
import com.kingdee.bos.metadata.bo.ParameterCollection;
import com.kingdee.bos.metadata.bo.ParameterInfo;
import com.kingdee.bos.service.job.wrapper.FunctionHelper;
import com.kingdee.bos.util.BOSUuid;
import com.kingdee.eas.framework.CoreBaseCollection;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.isc.connector.eas.EasSideError;
import kd.isc.connector.eas.EasThreadParamUtil;
import kd.isc.connector.eas.InvokeProxy;
import kd.isc.connector.eas.Util;
import kd.isc.iscb.util.connector.server.AbstractCommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;

public class CallService extends AbstractCommandExecutor {
	@Override
	protected Object exec(ConnectorContext ctx, Map<String, Object> params) {
		// The same service string is both the permission key and the text parsed into ServiceInfo.
		String service = D.s(params.get("service"));
		// Permission is checked before any context or metadata work, so a refused call never
		// reaches the backend.
		if (!ctx.isValid(service, ConnectorContext.Operation.EXECUTE)) {
			throw EasSideError.OUT_OF_PERMISSION.create(new String[] { service });
		}
		ServiceInfo serviceInfo = new ServiceInfo(service);
		Context bos_context = createContext(ctx, params);
		IMetaDataLoader loader = MetaDataLoaderFactory.getMetaDataLoader(bos_context);
		// Arguments are keyed by parameter name; names the method does not declare are ignored,
		// and declared names that are missing convert to null.
		Map<String, Object> args = (Map) params.get("args");
		try {
			// Setting the context inside the try means the finally clears it even if setting or
			// invoking fails, so it does not outlive this call.
			EasThreadParamUtil.setThreadCtx(bos_context);
			return invokeMethod(loader, serviceInfo, bos_context, args);
		} finally {
			EasThreadParamUtil.removeThreadCtx();
		}
	}

	private Object invokeMethod(IMetaDataLoader loader, ServiceInfo serviceInfo, Context ctx,
			Map<String, Object> args) {
		BusinessObjectInfo busInfo = loader.getBusinessObject(serviceInfo.getMetaPK());
		// Overloads are told apart only by the parameter count that ServiceInfo reports.
		MethodInfo method = GetServiceInfo.getMethod(busInfo, serviceInfo.getMethodName(), serviceInfo.getParamCount());
		// Conversion runs before the try below, so bad argument values surface as VALUE_ERROR from
		// cast rather than being wrapped as IscBizException.
		Object[] values = convertParam(ctx, args, method);
		Object result;
		try {
			result = InvokeProxy.getProxy(ctx, serviceInfo.getMetaPK(), busInfo.getType())
					.callCmethod(method, values);
		} catch (Exception e) {
			throw new IscBizException(e);
		}
		return simplifyData(result);
	}

	private Context createContext(ConnectorContext ctx, Map<String, Object> params) {
		String proxy_user = D.s(params.get("proxy_user"));
		return Util.generateBosCtx(ctx, proxy_user);
	}

	/**
	 * 将result序列化为json后再解析为脚本可用的简单数据结构。
	 */
	public Object simplifyData(Object result) {
		String json = JSON.toJSONString(result);
		return Script.parseJson(json);
	}

	/**
	 * The array follows the declared parameter order, not the order of the map. For example, for
	 * parameters (code, bill) and args {"bill": {...}, "code": "A1"}, values[0] comes from "code"
	 * and values[1] from "bill". A parameter without its own metadata reference falls back to the
	 * method's.
	 */
	public Object[] convertParam(Context ctx, Map<String, Object> args, MethodInfo method) {
		ParameterCollection pc = method.getParameters();
		String metaDataRef = method.getMetaDataRef();
		Object[] values = new Object[pc.size()];
		for (int k = 0; k < values.length; k++) {
			ParameterInfo param = pc.get(k);
			Object value = args.get(param.getName());
			String paramMetaRef = param.getMetaDataRef();
			if (paramMetaRef == null) {
				paramMetaRef = metaDataRef;
			}
			values[k] = cast(param.getDataType(), value, ctx, paramMetaRef);
		}
		return values;
	}

	/**
	 * Any conversion failure is rethrown with the raw value, the target type and the cause's
	 * message, so the caller sees which argument failed.
	 */
	private Object cast(String type, Object value, Context ctx, String paramMetaRef) {
		try {
			return innerCast(ctx, type, value, paramMetaRef);
		} catch (Exception e) {
			throw EasSideError.VALUE_ERROR.create(e,
					new String[] { D.s(value), type, e.getMessage() });
		}
	}

	/**
	 * A null value returns null before the type is looked at, so null passes for every type. Named
	 * types match case-insensitively. The Map and List fallbacks at the end compare type names
	 * exactly.
	 */
	private Object innerCast(Context ctx, String type, Object value, String paramMetaRef) throws BOSException {
		if (value == null) {
			return null;
		}
		if (type.equalsIgnoreCase("Integer")) {
			return D.i(value);
		}
		if (type.equalsIgnoreCase("Float")) {
			// Float, Double and BigDecimal parse value.toString(), so the number 1.5 and the text
			// "1.5" give the same result, while non-numeric text throws and is reported by cast.
			return new Float(value.toString());
		}
		if (type.equalsIgnoreCase("Boolean")) {
			return D.x(value);
		}
		if (type.equalsIgnoreCase("Long")) {
			return D.l(value);
		}
		if (type.equalsIgnoreCase("Double")) {
			return new Double(value.toString());
		}

		if (type.equalsIgnoreCase("BOID") || type.equalsIgnoreCase("BOSUuid")) {
			return BOSUuid.read(D.s(value));
		}
		if (type.equalsIgnoreCase("BigDecimal")) {
			return new BigDecimal(value.toString());
		}
		if (type.equalsIgnoreCase("ObjectPK")) {
			return FunctionHelper.createPKbyBoId(D.s(value));
		}
		if (type.equalsIgnoreCase("ObjectValue")) {
			return handleObjectValue(ctx, value, paramMetaRef);
		}
		if (type.equalsIgnoreCase("ObjectCollection")) {
			return handleObjectCollection(ctx, value, paramMetaRef);
		}
		if (type.equalsIgnoreCase("Date") || type.equalsIgnoreCase("Time") || type.equalsIgnoreCase("TimeStamp")) {
			return D.t(value);
		}
		if (type.equalsIgnoreCase("String")) {
			return D.s(value);
		}
		if (type.equalsIgnoreCase("String[]")) {
			return handleStringArray(value);
		}
		// A Map is returned as is only when the type is exactly "java.util.Map" or "Map"; any
		// other type with a Map value reaches the exception below.
		if (value instanceof Map) {
			if ("java.util.Map".equals(type) || "Map".equals(type)) {
				return value;
			}
		} else if (value instanceof List) {
			if ("java.util.Set".equals(type)) {
				// A List passes through unchanged unless the type is "java.util.Set", in which
				// case it becomes a HashSet. For example, ["a","a"] becomes a set of one element,
				// and the order is not kept.
				return new HashSet<>((List<?>) value);
			}
			return value;
		}
		// 不全
		throw new UnsupportedOperationException("TODO - " + type);
	}

	/**
	 * Each element goes through handleObjectValue, so elements may be maps or id strings. The
	 * container starts empty and holds only the given elements.
	 */
	private Object handleObjectCollection(Context ctx, Object value, String metaRef) throws BOSException {
		// A single object is not wrapped: a non-collection value, such as one map, is rejected.
		if (value instanceof Collection) {
			CoreBaseCollection collection = new CoreBaseCollection();
			Collection<?> c = (Collection<?>) value;
			for (Object o : c) {
				Object objectValue = handleObjectValue(ctx, o, metaRef);
				collection.addObject((IObjectValue) objectValue);
			}
			return collection;
		}
		throw new IscBizException("方法参数是ObjectColletion类型，但参数值类型不是list");
	}

	/**
	 * A Map is built into a value object against the given metadata reference. A String is treated
	 * as a business object id. Any other type is rejected.
	 */
	private Object handleObjectValue(Context ctx, Object value, String metaRef) throws BOSException {
		if (value instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> data = (Map<String, Object>) value;
			return Util.constructInfo(ctx, metaRef, data, null);
		} else if (value instanceof String) {
			return FunctionHelper.createObjectValueByBoId(D.s(value), ctx);
		}
		throw new UnsupportedOperationException("ObjectValue类型参数不支持的赋值类型:" + value.getClass());
	}

	private Object handleStringArray(Object value) {
		if (value instanceof Collection) { // 将collection转成[]
			Collection<?> c = (Collection<?>) value;
			String[] array = new String[c.size()];
			// The index starts at -1 so that the pre-increment fills slot 0 first and the last
			// slot at size - 1.
			int index = -1;
			for (Object v : c) {
				array[++index] = D.s(v);
			}
			return array;
		}
		// A single non-collection value becomes a one-element array, so "x" gives {"x"}, while
		// ["a","b"] gives {"a","b"} in iteration order.
		return new String[] { D.s(value) };
	}

	public String getCommand() {
		return "call_service";
	}
}
