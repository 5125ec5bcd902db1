/*
 * Calls a named facade method by reflection on a business object created locally from facade
 * metadata, and finds the function objects whose operations refer to a given entity, facade or UI
 * object. The public localInvoke variants lead to innerLocalInvoke, which checks its inputs, loads
 * the facade, resolves the inherited method and its Class signature, looks up the Java Method and
 * runs it inside or outside a transaction wrapper depending on its transaction attribute. Workflow
 * event listeners are switched off around the call unless event handling is requested.
 * getOperation builds on getRemoteFunctionRef, which scans every loaded function's operations and
 * matches package.name case-insensitively.
 */
package kd.isc.connector.eas.e.s;

import com.kingdee.bos.BOSClassNotFoundException;
import com.kingdee.bos.BOSException;
import com.kingdee.bos.BOSObjectFactory;
import com.kingdee.bos.Context;
import com.kingdee.bos.MissingMetaDataException;
import com.kingdee.bos.ReflectException;
import com.kingdee.bos.metadata.IMetaDataPK;
import com.kingdee.bos.metadata.MetaDataLoaderFactory;
import com.kingdee.bos.metadata.MetaDataPK;
import com.kingdee.bos.metadata.MetaDataTypeList;
import com.kingdee.bos.metadata.bo.AccessLevel;
import com.kingdee.bos.metadata.bo.BusinessObjectInfo;
import com.kingdee.bos.metadata.bo.MethodCollection;
import com.kingdee.bos.metadata.bo.MethodInfo;
import com.kingdee.bos.metadata.bo.ParameterCollection;
import com.kingdee.bos.metadata.bo.ParameterInfo;
import com.kingdee.bos.metadata.bo.TransactionAttribute;
import com.kingdee.bos.metadata.entity.DataType;
import com.kingdee.bos.metadata.entity.EntityObjectInfo;
import com.kingdee.bos.metadata.facade.FacadeInfo;
import com.kingdee.bos.metadata.function.FunctionObjectCollection;
import com.kingdee.bos.metadata.function.FunctionObjectInfo;
import com.kingdee.bos.metadata.function.OperationCollection;
import com.kingdee.bos.metadata.function.OperationInfo;
import com.kingdee.bos.metadata.function.WfEventListenerStateManager;
import com.kingdee.bos.metadata.ui.UIObjectInfo;
import com.kingdee.bos.metadata.util.MetaDataLoader;
import com.kingdee.bos.service.ServiceContext;
import com.kingdee.bos.service.ServiceExecutionException;
import com.kingdee.bos.service.ServiceManagerFactory;
import com.kingdee.bos.service.ServiceStateManager;
import com.kingdee.bos.util.BOSObjectType;
import com.kingdee.bos.util.rpc.ObjectFactory;
import com.kingdee.exception.FriendlyBOSException;
import com.kingdee.util.ObjectUtils;
import com.kingdee.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 
 * 提供对BOS调用进行重新封装的方法
 */
public class FacadeInvoke {
	/**
	 * Shared by the function-lookup helpers, which log a warning when they skip a null operation
	 * or a UI action with no UI object.
	 */
	private static Logger logger = Logger.getLogger("com.kingdee.bos.service.job.wrapper.FacadeInvoke");

	/**
	 * All members are static, so instances are never needed.
	 */
	private FacadeInvoke() {
	}

	/**
	 * Passes isHandleEvent as false, so workflow event listeners are disabled for the duration of
	 * the call.
	 */
	public static Object localInvoke(Context ctx, IMetaDataPK pk, String methodName, Object[] args) throws BOSException {

		return localInvoke(ctx, pk, methodName, args, false);
	}

	public static Object localInvoke(Context ctx, IMetaDataPK pk, String methodName, Object[] args, boolean isHandleEvent)
			throws BOSException {

		return innerLocalInvoke(ctx, pk, methodName, args, isHandleEvent, true);
	}

	/**
	 * Like the short localInvoke, this passes isHandleEvent as false, so listeners are disabled
	 * during the call.
	 */
	public static Object localInvokeNoProxy(Context ctx, IMetaDataPK pk, String methodName, Object[] args) throws BOSException {
		return innerLocalInvoke(ctx, pk, methodName, args, false, false);
	}

	@SuppressWarnings("unchecked")
	private static Object innerLocalInvoke(Context ctx, IMetaDataPK pk, String methodName, Object[] args, boolean isHandleEvent,
			boolean useProxy) throws BOSException {

		// 入参校验
		if (ctx != null && pk != null && args != null) {
			// A null ctx, pk or args skips this block and ends in the IllegalArgumentException
			// below; methodName is not checked here.
			try {
				return innerLocalInvoke(ctx, pk, methodName, args, isHandleEvent);

			} catch (IllegalAccessException ae) {
				throw new ReflectException(ae);
			} catch (ClassNotFoundException cnfe) {
				throw new BOSClassNotFoundException(cnfe);
			} catch (InvocationTargetException e) {
				// Exceptions thrown by the invoked method arrive wrapped by reflection; a
				// BOSException is rethrown unchanged so callers see the original type, and
				// anything else is wrapped in a new BOSException.
				Throwable targetEx = e.getTargetException();
				if (targetEx instanceof BOSException) {
					throw (BOSException) targetEx;
				}
				throw new BOSException(targetEx);
			}

		}
		throw new IllegalArgumentException("Parameters error!");
	}

	@SuppressWarnings("unchecked")
	private static Object innerLocalInvoke(Context ctx, IMetaDataPK pk, String methodName, Object[] args, boolean isHandleEvent)
			throws BOSException, ClassNotFoundException, FriendlyBOSException, IllegalAccessException, InvocationTargetException {
		boolean controllerBeanInvoke = false;

		/**
		 * 所需参数 参数类型列表
		 */
		Class[] parameterTypes = null;

		/**
		 * 控制器Facade元数据
		 */
		FacadeInfo facade = getFacade(ctx, pk);

		/**
		 * 获取对象类型
		 */
		BOSObjectType bosType = facade.getType();

		/**
		 * Facade实现对象
		 */
		Object obj = BOSObjectFactory.createBOSObject(ctx, bosType);

		/**
		 * Facade方法
		 */
		MethodInfo method = getFacadeMethod(facade, methodName);

		// Re-reads the metadata of the facade's business object so the method can be resolved by
		// inner ID, including methods it inherits.
		BusinessObjectInfo boInfo = MetaDataLoaderFactory.getLocalMetaDataLoader(ctx).getBusinessObject(bosType);
		String methodInnerId = method.getInnerID();
		// The facade lookup matched the name ignoring case, but reflection is case-sensitive, so
		// the exact name is taken from this resolved method; a caller asking for "SAVE" ends up
		// invoking "save" if that is its declared name.
		method = boInfo.getInheritedMethodByID(methodInnerId);
		// For a method that is not PUBLIC, parameterTypes stays null, and getMethod then throws
		// IllegalArgumentException("Parameters error!").
		if (method.getAccessLevel() == AccessLevel.PUBLIC) {
			methodName = method.getName();
			parameterTypes = getParameterTypes(ctx, method);
		}
		// By default the metadata signature and the caller's arguments are used as they are; the
		// block below instead widens both by one leading Context slot.
		Class[] argsClasses = parameterTypes;
		Object[] argsValues = args;

		// 如果是控制器Bean，参数增加Context
		if (controllerBeanInvoke) {
			argsClasses = new Class[parameterTypes.length + 1];
			argsValues = new Object[args.length + 1];
			prepareArgumentTypesAndValues(ctx, args, parameterTypes, argsClasses, argsValues);
		}

		/**
		 * 需要执行的具体方法
		 */
		Method runMethod = getMethod(obj, methodName, argsClasses);

		// 校验参数是否符合要求
		checkArguments(methodName, facade, argsClasses, argsValues);
		// 不处理事件时，调用期间禁用工作流事件监听
		if (!isHandleEvent) {
			// The enable call in the finally block below undoes this.
			WfEventListenerStateManager.getInstance().disableEventListener();
		}
		Object returnObj = null;

		try {
			// Any InvocationTargetException passes up to the three-argument overload, which
			// unwraps it.
			returnObj = innerLocalInvoke(obj, method, argsValues, runMethod);
		} finally {
			// This runs in finally, so a listener disabled above is re-enabled even when the call
			// throws. When isHandleEvent was true nothing was disabled, and nothing is enabled.
			if (!isHandleEvent) {
				WfEventListenerStateManager.getInstance().enableEventListener();
			}
		}

		// 返回值处理
		if (returnObj != null) {
			return returnObj;
		}
		return null;
	}

	private static Object innerLocalInvoke(Object obj, MethodInfo method, Object[] argsValues, Method runMethod)
			throws BOSException, IllegalAccessException, InvocationTargetException {
		/**
		 * 调用具体方法的结果
		 */
		Object returnObj = null;

		// 如果方法标记为事务方法
		if (TransactionAttribute.REQUIRED.equals(method.getTransactionAttribute())
				|| TransactionAttribute.REQUIRESNEW.equals(method.getTransactionAttribute())) {
			returnObj = ObjectFactory.invokeRequired(obj, runMethod, argsValues);
		} else {
			returnObj = runMethod.invoke(obj, argsValues);
		}

		return returnObj;
	}

	/**
	 * The caller must size argsClasses one longer than parameterTypes and argsValues one longer
	 * than args; for a two-parameter method both arrays have length 3, with Context in slot 0 and
	 * the originals shifted to slots 1 and 2.
	 */
	private static void prepareArgumentTypesAndValues(Context ctx, Object[] args, Class<?>[] parameterTypes, Class<?>[] argsClasses,
			Object[] argsValues) {
		argsClasses[0] = Context.class;
		if (parameterTypes.length > 0) {
			System.arraycopy(parameterTypes, 0, argsClasses, 1, parameterTypes.length);
		}

		if (ctx != null) {
			// The flag is set on the same Context object that becomes argument 0, so the invoked
			// method receives it with the flag already present.
			ctx.put("disablePermissionForKScript", Boolean.TRUE);
		}

		argsValues[0] = ctx;

		// With an empty args array, argsValues holds only the Context.
		if (args.length > 0) {
			System.arraycopy(args, 0, argsValues, 1, args.length);
		}
	}

	private static void checkArguments(String methodName, FacadeInfo facade, Class<?>[] argsClasses, Object[] argsValues)
			throws FriendlyBOSException {
		// Compares the metadata signature length with the number of supplied values; a
		// two-parameter method called with three values fails here with the facade alias, full
		// name and method name as message arguments. A null on either side skips the check.
		if (argsClasses != null && argsValues != null && argsClasses.length != argsValues.length) { // 比较参数个数
			FriendlyBOSException exception = new FriendlyBOSException("BOSFramework_invokeFunction_paramSizeNotMatched", null, null);
			exception.addArg(facade.getAlias());
			exception.addArg(facade.getFullName());
			exception.addArg(methodName);
			throw exception;
		}
	}

	private static Class<?>[] getParameterTypes(Context ctx, MethodInfo method) throws BOSException, ClassNotFoundException {
		/**
		 * Facade方法上的参数集合
		 */
		ParameterCollection paramCol = method.getParameters();

		/**
		 * Facade方法上的参数转化为参数类型集合
		 */
		Class[] parameterTypes = new Class[paramCol.size()];

		// Each parameter's declared data type string becomes a Class, in declaration order, so the
		// array lines up with the caller's argument order.
		for (int i = 0, length = paramCol.size(); i < length; i++) {
			/**
			 * 第i个参数
			 */
			ParameterInfo param = paramCol.get(i);

			/**
			 * 第i个参数的类型
			 */
			String dataType = param.getDataType();
			// Object-value parameters are named by an entity reference rather than a type keyword,
			// so their class is loaded from the entity's implementation name; other types are
			// mapped by ObjectUtils.
			if (dataType.trim().equalsIgnoreCase(DataType.OBJECTVALUE.toString())) {
				/**
				 * 实体类
				 */
				String objValueClassName = getObjectValueClassName(ctx, param);
				// Loads the class by name, so a missing entity class surfaces as
				// ClassNotFoundException, which the outer overload turns into
				// BOSClassNotFoundException.
				parameterTypes[i] = Class.forName(objValueClassName);
			} else {
				/**
				 * 第i个参数类型的Class形式
				 */
				parameterTypes[i] = ObjectUtils.getArgumentTypeClass(dataType);
			}
		}
		return parameterTypes;
	}

	private static String getObjectValueClassName(Context ctx, ParameterInfo param) throws BOSException {
		/**
		 * 实体元数据引用标志
		 */
		String metaRef = param.getMetaDataRef();

		/**
		 * 实体元数据引用包名
		 */
		String metaPack = metaRef.substring(0, metaRef.lastIndexOf('.'));

		/**
		 * 实体元数据引用名称
		 */
		String metaName = metaRef.substring(metaRef.lastIndexOf('.') + 1);

		/**
		 * 实体元数据引用PK
		 */
		MetaDataPK metaPK = MetaDataPK.create(metaPack, metaName);

		EntityObjectInfo entity = MetaDataLoaderFactory.getLocalMetaDataLoader(ctx).getEntity(metaPK);
		// The parameter class is the entity's business implementation name plus "Info", e.g.
		// "x.y.Material" becomes "x.y.MaterialInfo".
		return entity.getBusinessImplName() + "Info";
	}

	public static Map<String, OperationInfo> getOperation(Context ctx, IMetaDataPK uiPK) throws BOSException {
		return getOperation(ctx, uiPK, null);
	}

	public static Map<String, OperationInfo> getOperation(Context ctx, IMetaDataPK uiPK, String actionName) throws BOSException {
		if (uiPK == null) {
			throw new IllegalArgumentException("Parameter error!");
		}
		// Throws MissingMetaDataException itself when no function refers to this UI object, so an
		// unknown uiPK fails before the map is built.
		FunctionObjectCollection funcCol = getRemoteFunctionRef(ctx, uiPK, MetaDataTypeList.UIOBJECT);
		if (funcCol == null) {
			throw new MissingMetaDataException("Get FunctionObject Collection error!");
		}

		Map<String, OperationInfo> map = new HashMap<String, OperationInfo>();
		for (int i = 0, lengthFunc = funcCol.size(); i < lengthFunc; i++) {
			FunctionObjectInfo function = funcCol.get(i);
			OperationCollection operCol = function.getOperation();
			for (int j = 0, lengthOper = operCol.size(); j < lengthOper; j++) {
				OperationInfo oper = operCol.get(j);

				// With no action name every operation is kept under "function-index"; with one,
				// only operations whose UI action name matches ignoring case are kept, keyed by UI
				// status, so two matches with the same status leave only the later one.
				if (actionName == null) {
					map.put(function.toString() + "-" + j, oper);
				} else {
					// 匹配UIAction
					if (oper.getUiActionRef() != null) {
						if (StringUtils.equalsIgnoreCase(oper.getUiActionRef().getActionRefName(), actionName))
							map.put(function.toString() + "-" + oper.getUiActionRef().getUIStatus(), oper);
					}
				}
			}
		}
		return map;
	}

	public static FunctionObjectCollection getRemoteFunctionRef(Context ctx, IMetaDataPK refPK, BOSObjectType bosType)
			throws BOSException {

		if (refPK == null) {
			throw new IllegalArgumentException("Parameter error! refPK is null.");
		}

		FunctionObjectCollection reFuncCol = new FunctionObjectCollection();
		FunctionObjectCollection funcCol = getFunctions(ctx);
		for (int i = 0, length = funcCol.size(); i < length; i++) {
			FunctionObjectInfo function = funcCol.get(i);
			// A function is added once for every matching operation, so a function with two
			// matching operations appears twice in the result.
			getFunctionRef(refPK, bosType, reFuncCol, function);
		}
		// Finding nothing is an error rather than an empty result, so callers never receive an
		// empty collection.
		if (reFuncCol.size() == 0) {
			throw new MissingMetaDataException(
					"Error! Don't Found MetaData Object: " + refPK.getPackage() + "." + refPK.getName());
		}
		return reFuncCol;
	}

	private static void getFunctionRef(IMetaDataPK refPK, BOSObjectType bosType, FunctionObjectCollection reFuncCol,
			FunctionObjectInfo function) {
		OperationCollection opers = function.getOperation();
		for (int j = 0; j < opers.size(); j++) {
			OperationInfo oper = opers.get(j);
			if (oper == null) {
				logger.warn("ERROR:operation is null. function :" + function.getName());
			} else {
				// The type is compared by reference against the three MetaDataTypeList constants;
				// any other type matches no operation and leads to the MissingMetaDataException in
				// the caller.
				if (bosType == MetaDataTypeList.ENTITY && oper.getEntityObjectRef() != null) {

					getEntityOperation(refPK, reFuncCol, function, oper);

				} else if (bosType == MetaDataTypeList.FACADE && oper.getFacadeObjectRef() != null) {

					getFacadeOperation(refPK, reFuncCol, function, oper);

				} else if (bosType == MetaDataTypeList.UIOBJECT && oper.getUiActionRef() != null) {

					getUIObjectInfoAction(refPK, reFuncCol, function, oper);

				}
			}
		}
	}

	private static void getUIObjectInfoAction(IMetaDataPK refPK, FunctionObjectCollection reFuncCol,
			FunctionObjectInfo function, OperationInfo oper) {
		UIObjectInfo uiObjectInfo = oper.getUiActionRef().getUIObjectRef();
		// An action whose UI object cannot be resolved is logged and skipped instead of failing
		// the whole scan.
		if (uiObjectInfo == null) {
			logger.warn("UIObject not found! Please check Function[" + function.getFullName() + "] 's " + "UIAction ["
					+ oper.getUiActionRef().getActionRefName() + "].");
			return;
		}
		if (StringUtils.equalsIgnoreCase(uiObjectInfo.getPackage() + "." + uiObjectInfo.getName(),
				refPK.getPackage() + "." + refPK.getName())) {
			reFuncCol.add(function);
		}
	}

	private static void getFacadeOperation(IMetaDataPK refPK, FunctionObjectCollection reFuncCol, FunctionObjectInfo function,
			OperationInfo oper) {
		// Full names are compared ignoring case, as in the entity and UI-object helpers.
		if (StringUtils.equalsIgnoreCase(
				oper.getFacadeObjectRef().getPackage() + "." + oper.getFacadeObjectRef().getName(),
				refPK.getPackage() + "." + refPK.getName())) {
			reFuncCol.add(function);
		}
	}

	private static void getEntityOperation(IMetaDataPK refPK, FunctionObjectCollection reFuncCol, FunctionObjectInfo function,
			OperationInfo oper) {
		if (StringUtils.equalsIgnoreCase(
				oper.getEntityObjectRef().getPackage() + "." + oper.getEntityObjectRef().getName(),
				refPK.getPackage() + "." + refPK.getName())) {
			reFuncCol.add(function);
		}
	}

	private static MethodInfo getFacadeMethod(FacadeInfo facade, String methodName) throws BOSException {
		if (facade == null) {
			// Because facade is null here, the message text reads "null is null!".
			throw new IllegalArgumentException(facade + " is null!");
		}

		MethodCollection methodCol = facade.getAllMethods();

		MethodInfo method = null;
		if (methodCol != null) {
			for (int i = 0, length = methodCol.size(); i < length; i++) {
				// The first method whose name matches ignoring case wins; later ones differing
				// only in case are never reached.
				if (StringUtils.equalsIgnoreCase(methodCol.get(i).getName(), methodName)) {
					method = methodCol.get(i);
					break;
				}
			}
			if (method == null) {
				FriendlyBOSException exception = new FriendlyBOSException("BOSFramework_invokeFunction_operationNotFound", null, null);
				exception.addArg(facade.getAlias());
				exception.addArg(facade.getFullName());
				exception.addArg(methodName);
				throw exception;
			}
			return method;
		} else {
			// With no method collection, method is still null, so this branch always throws
			// operationNotFound.
			if (method == null) {
				FriendlyBOSException exception = new FriendlyBOSException("BOSFramework_invokeFunction_operationNotFound", null, null);
				exception.addArg(facade.getAlias());
				exception.addArg(facade.getFullName());
				exception.addArg(methodName);
				throw exception;
			}
			return method;
		}

	}

	/**
	 * @param obj            元数据的实现类
	 */
	private static Method getMethod(Object obj, String methodName, Class<?>[] parameterTypes) throws BOSException {
		if (obj != null && parameterTypes != null) // 验证参数
		{
			try {

				// getMethod finds only public methods, inherited ones included, matching the exact
				// parameter classes from metadata; a primitive or subclass mismatch yields
				// NoSuchMethodException, wrapped in ReflectException.
				return obj.getClass().getMethod(methodName, parameterTypes);
			} catch (SecurityException s) {
				throw new ReflectException(s);
			} catch (NoSuchMethodException n) {
				throw new ReflectException(n);
			}
		}

		else {
			throw new IllegalArgumentException("Parameters error!");
		}
	}

	public static FunctionObjectInfo getFunction(Context ctx, IMetaDataPK pk) throws BOSException {
		return MetaDataLoader.getFunction(ctx, pk);
	}

	public static FacadeInfo getFacade(Context ctx, IMetaDataPK pk) throws BOSException {
		return MetaDataLoader.getFacade(ctx, pk);
	}

	private static FunctionObjectCollection getFunctions(Context ctx) throws BOSException {
		return MetaDataLoader.getFunctions(ctx);
	}

	protected static ServiceContext createServiceContext(BusinessObjectInfo boInfo, IMetaDataPK methodPK, Object[] params) {
		return new ServiceContext(boInfo.getType(), boInfo.getBOSType(), methodPK, params);
	}

	protected static void invokeServiceBefore(ServiceContext svcCtx) throws ServiceExecutionException, BOSException {
		// The before pass runs with execution mode 0 and, first, installs a service state enabling
		// the PERMISSION_SERVICE special service on the shared ServiceStateManager.
		svcCtx.setExecutionMode(0);

		ServiceStateManager.ServiceState state = new ServiceStateManager.ServiceState();
		state.enableSpecialService("PERMISSION_SERVICE");
		ServiceStateManager.getInstance().setServiceState(state);

		ServiceManagerFactory.getServiceManager().execute(svcCtx);
	}

	protected static void invokeServiceAfter(ServiceContext svcCtx) throws ServiceExecutionException, BOSException {
		// The after pass reuses the same ServiceContext with execution mode 1 and leaves the
		// service state installed by the before pass unchanged.
		svcCtx.setExecutionMode(1);
		ServiceManagerFactory.getServiceManager().execute(svcCtx);
	}

}
