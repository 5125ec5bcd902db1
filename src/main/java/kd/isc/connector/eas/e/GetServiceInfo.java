/*
 * Serves "get_service_info" by loading the business object named by the request, finding the
 * requested method and describing it as an ordered map of names, title, parameters and return
 * value. getMethod is public and static so the same lookup can be reused elsewhere. It throws
 * IscBizException rather than returning null when nothing matches. Every map built here is a
 * LinkedHashMap, so keys come out in insertion order.
 */
package kd.isc.connector.eas.e;

import com.kingdee.bos.metadata.IMetaDataLoader;
import com.kingdee.bos.metadata.MetaDataLoaderFactory;
import com.kingdee.bos.metadata.bo.BusinessObjectInfo;
import com.kingdee.bos.metadata.bo.MethodCollection;
import com.kingdee.bos.metadata.bo.MethodInfo;
import com.kingdee.bos.metadata.bo.ParameterCollection;
import com.kingdee.bos.metadata.bo.ParameterInfo;
import com.kingdee.bos.metadata.bo.TypeReference;
import com.kingdee.bos.service.job.util.Ctx;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.connector.eas.EasContext;
import kd.isc.connector.eas.Util;
import kd.isc.iscb.util.connector.server.AbstractCommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;

public class GetServiceInfo extends AbstractCommandExecutor {
	@Override
	public String getCommand() {
		return "get_service_info";
	}

	@Override
	protected Map<String, Object> exec(ConnectorContext ctx, Map<String, Object> params) {
		String dataCenter = ((EasContext) ctx).getDataCenter();
		// D.s turns the raw parameter into a string. ServiceInfo then supplies the metadata key,
		// method name and parameter count used below.
		String full_name = D.s(params.get("name"));

		ServiceInfo serviceInfo = new ServiceInfo(full_name);

		IMetaDataLoader loader = MetaDataLoaderFactory.getMetaDataLoader(Ctx.newShadowContext(dataCenter));
		BusinessObjectInfo info = loader.getBusinessObject(serviceInfo.getMetaPK());

		MethodInfo method = getMethod(info, serviceInfo.getMethodName(), serviceInfo.getParamCount());
		Map<String, Object> meta = new LinkedHashMap<String, Object>();

		meta.put("full_name", full_name);
		// The short "name" is Hash.mur32 of the full name, while "full_name" keeps the original
		// text.
		meta.put("name", Hash.mur32(full_name));
		meta.put("type", "SERVICE");
		meta.put("title", Util.getTitle(info, method));

		meta.put("params", getParameters(method));
		meta.put("returns", getReturns(method));

		return meta;
	}

	/**
	 * Produces at most one entry. A void method yields an empty list; otherwise there is a single
	 * item with index 1, name "result" and the type's string form. Callers get a list either way.
	 */
	private Object getReturns(MethodInfo method) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(1);

		TypeReference type = method.getReturnValueType();
		if (!type.isVoidType()) {
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("index", 1);
			item.put("name", "result");
			item.put("label", "结果");
			item.put("data_type", type.toString());
			list.add(item);
		}
		return list;
	}

	private Object getParameters(MethodInfo method) {
		ParameterCollection params = method.getParameters();
		// Parameters are numbered from 1, matching the return entry's index, in the order the
		// collection gives them.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(params.size());
		for (int i = 0; i < params.size(); i++) {
			ParameterInfo p = params.get(i);
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("index", i + 1);
			item.put("name", p.getName());
			item.put("label", Util.getLabel(p));
			item.put("data_type", p.getDataType());
			list.add(item);
		}
		return list;
	}

	/**
	 * Scans every method from getAllMethods and returns the first whose real name matches. A
	 * negative paramCount accepts any arity, so the first same-named overload wins. Otherwise the
	 * parameter count must match exactly: with paramCount 2, foo(a) is skipped and foo(a, b) is
	 * returned.
	 */
	public static MethodInfo getMethod(BusinessObjectInfo en, String methodName, int paramCount) {
		MethodCollection methods = en.getAllMethods();
		for (int i = 0; i < methods.size(); i++) {
			MethodInfo methodInfo = methods.get(i);
			if (methodInfo.getRealName().equals(methodName)) {
				if (paramCount < 0) {
					return methodInfo;
				}
				if (paramCountEqual(methodInfo, paramCount)) {
					return methodInfo;
				}
			}
		}
		throw new IscBizException(getErrorMsg(en, methodName, paramCount));
	}

	private static String getErrorMsg(BusinessObjectInfo en, String methodName, int paramCount) {
		StringBuilder errorMsg = new StringBuilder("元数据[").append(en.getAlias()).append("](全名:").append(en.getFullName()).append(")");
		errorMsg.append("找不到方法名为：").append(methodName);
		// The count appears in the message only when it is positive, so both -1 and 0 give the
		// plain "method not found" text.
		if (paramCount > 0) {
			errorMsg.append(",参数个数为：").append(paramCount).append("个");
		}
		errorMsg.append("的方法。");

		return errorMsg.toString();
	}

	private static boolean paramCountEqual(MethodInfo methodInfo, int paramCount) {
		ParameterCollection parameters = methodInfo.getParameters();
		// A method whose parameter collection is null never matches, not even for paramCount 0.
		if (parameters != null && paramCount == parameters.size()) {
			return true;
		}
		return false;
	}
}
