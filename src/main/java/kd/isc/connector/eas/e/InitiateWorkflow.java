/*
 * Handles the initiate_workflow command. It starts workflows on a batch of bills by sending one
 * business event per bill to the workflow engine, then returns the workflow state of those bills.
 * Before anything is sent, exec has checkAllValid confirm three things: every id belongs to the
 * named entity, the entity has a method named by the operation that maps to a workflow function,
 * and no bill is already bound to a workflow. Only then does startWorkFlow pass the built events
 * inside one workflow transaction. Failures are logged and rethrown wrapped as business errors.
 */
package kd.isc.connector.eas.e;

import com.kingdee.bos.Context;
import com.kingdee.bos.metadata.IMetaDataLoader;
import com.kingdee.bos.metadata.IMetaDataPK;
import com.kingdee.bos.metadata.MetaDataLoaderFactory;
import com.kingdee.bos.metadata.bo.MethodInfo;
import com.kingdee.bos.metadata.entity.EntityObjectInfo;
import com.kingdee.bos.metadata.event.EventCollection;
import com.kingdee.bos.metadata.event.EventInfo;
import com.kingdee.bos.metadata.event.EventMethodCollection;
import com.kingdee.bos.metadata.event.EventMethodInfo;
import com.kingdee.bos.util.BOSObjectType;
import com.kingdee.bos.util.BOSUuid;
import com.kingdee.bos.workflow.WfException;
import com.kingdee.bos.workflow.biz.BizEventMap;
import com.kingdee.bos.workflow.biz.EventUtils;
import com.kingdee.bos.workflow.biz.WfBizEvent;
import com.kingdee.bos.workflow.enactment.WfEngine;
import com.kingdee.bos.workflow.transaction.WfTxContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.connector.eas.EasContext;
import kd.isc.connector.eas.EasSideError;
import kd.isc.connector.eas.Util;
import kd.isc.connector.eas.e.util.WorkflowHandleUtil;
import kd.isc.iscb.util.connector.server.AbstractCommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * EASE发起工作流
 */
public final class InitiateWorkflow extends AbstractCommandExecutor {

	@Override
	public String getCommand() {
		return "initiate_workflow";
	}

	@Override
	protected Object exec(ConnectorContext conContext, Map<String, Object> params) {
		// proxyUser may be absent from the params. checkAllValid reads the same key again and puts
		// it on every event as the user id.
		String proxy_user = D.s(params.get("proxyUser"));
		Context context = Util.generateBosCtx(conContext, proxy_user);
		
		String emptyMessage = "单据Id列表idList的值不允许为空。";
		// The message is handed to getIds for the case where idList has no ids. checkAllValid
		// later reads billIds[0] to find the bill type.
		String[] billIds = WorkflowHandleUtil.getIds(params, "idList", emptyMessage);

		// Validation and event building both finish before any event is sent, so a wrong id or an
		// already bound bill stops the whole batch before the engine sees it.
		List<WfBizEvent> wfs = checkAllValid(conContext, params, billIds);
		// 批量发起工作流
		startWorkFlow(context, wfs);
		// The same FREFID query that had to find no bound bill in checkWorkFlowById is run again
		// after starting, and its rows are returned as the command's result.
		try {
			// 查询工作流执行结果
			return WorkflowHandleUtil.getWorkFlowStateById(conContext, "FREFID", billIds);
		} catch (Exception e) {
			EasContext.getErrLogger().error("执行queryWorkflowState指令出错。", e);
			throw EasSideError.BIZ_ERROR.wrap(e);
		}
	}

	/**
	 * 发起工作流
	 * 
	 * @param context
	 * @param wfs
	 */
	private void startWorkFlow(Context context, List<WfBizEvent> wfs) {
		// One workflow transaction covers every event in the batch. endTx runs in finally, so the
		// transaction is ended even when an event fails.
		WfTxContext wfContext = WfTxContext.beginTx(context);
		try {
			for (int i = 0; i < wfs.size(); i++) {
				try {
					// Events are accepted in bill order. The first WfException ends the loop, so
					// bills after it are never offered to the engine.
					WfEngine.getEngine(context).acceptEvent(wfs.get(i));
				} catch (WfException e) {
					EasContext.getErrLogger().error("执行initiate_workflow指令出错。", e);
					throw EasSideError.BIZ_ERROR.wrap(e);
				}
			}
		} finally {
			wfContext.endTx();
		}

	}

	/**
	 * Validates the request and builds one WfBizEvent per bill id. All events carry the same
	 * function, operation and event names found from the entity's metadata. Every exception inside
	 * the try, including the IscBizException thrown there, is caught and rewrapped as a business
	 * error.
	 */
	private List<WfBizEvent> checkAllValid(ConnectorContext conContext, Map<String, Object> params, String[] billIds) {
		String proxy_user = D.s(params.get("proxyUser"));
		Context context = Util.generateBosCtx(conContext, proxy_user);
		String operation = D.s(params.get("operation"));
		String entity = D.s(params.get("entity"));
		Map<String, String> wfProperties = new HashMap<String, String>();
		try {
			// 判断实体名称和单据id序列是否能对应上,如果id序列相关的单据的实体名称都等于操作单据的实体名称,
			// 那么进一步,验证当前实体名称和业务操作是否能找到对应的业务事件。
			checkEntityByBosType(context, entity, billIds);
			// Only the first id's type is read, because checkEntityByBosType has already required
			// every id to resolve to the same entity.
			BOSObjectType bosType = BOSUuid.read(billIds[0]).getType();
			List<Map<String, String>> entityMethodRef = getEntityMethodRefByOperate(context, bosType, operation);
			if (entityMethodRef.isEmpty()) {
				throw new IscBizException(
						new StringBuilder().append("实体名称：").append(entity).append("上没有对应的方法:").append(operation).toString());
			}
			wfProperties = createPropertiesByMethodId(context, entityMethodRef);
			if (wfProperties.isEmpty()) {
				throw new IscBizException(new StringBuilder().append("实体名称：").append(entity).append("操作：")
						.append(operation).append("没有找到对应Function").toString());
			}
			// 根据单据ids查询是否已经关联工作流
			checkWorkFlowById(conContext, billIds);
		} catch (Exception e) {
			EasContext.getErrLogger().error("执行initiate_workflow指令出错。", e);
			throw EasSideError.BIZ_ERROR.wrap(e);
		}
		// 创建对象并返回
		List<WfBizEvent> wfs = new ArrayList<WfBizEvent>();
		for (int i = 0; i < billIds.length; i++) {
			WfBizEvent wf = new WfBizEvent();
			wf.setBoundBoId(billIds[i]);
			wf.setBoId(billIds[i]);
			wf.setUserId(proxy_user);
			// CTRL_SHIFT_ALT is put after the caller's extendInfo is set, so setting the extend
			// properties does not drop that flag.
			wf.setExtendProperties((Map<String, Object>) params.get("extendInfo"));
			wf.putExtendProperty("CTRL_SHIFT_ALT", true);
			wf.setFuncName(wfProperties.get("funcName"));
			wf.setOperationName(wfProperties.get("operationName"));
			wf.setEventName(wfProperties.get("eventName"));
			wfs.add(wf);
		}
		return wfs;
	}

	/**
	 * Stops at the first id whose entity full name, resolved from the type inside its BOSUuid,
	 * differs from the entity param. For example, a single id of another bill type in the list
	 * rejects the whole request.
	 */
	private void checkEntityByBosType(Context ctx, String entity, String[] billIds) {
		IMetaDataLoader loader = MetaDataLoaderFactory.getMetaDataLoader(ctx);
		for (int i = 0; i < billIds.length; i++) {
			BOSObjectType bosType = BOSUuid.read(billIds[i]).getType();
			String entityName = loader.getEntity(bosType).getFullName();
			if (!entityName.equals(entity)) {
				throw new IscBizException(new StringBuilder().append("实体名称与单据Id不一致，请检查实体名称：").append(entity)
						.append(",单据id：").append(billIds[i]).toString());
			}
		}
	}

	/**
	 * 根据方法id获取方法的属性
	 * 
	 * @param ctx
	 * @param list
	 * @return
	 * @throws WfException
	 */
	private Map<String, String> createPropertiesByMethodId(Context ctx, List<Map<String, String>> list) throws WfException {
		Map<String, String> propertyMap = new HashMap<String, String>();
		for (int i = 0; i < list.size(); i++) {
			// The lookup key is the method innerID followed directly by the bos type string, with
			// no separator between them.
			String methodId = new StringBuilder().append(list.get(i).get("innerID")).append(list.get(i).get("bosType"))
					.toString();
			BizEventMap.EventStructEntry[] eventMapEntry = EventUtils.getByMethod(ctx, methodId);
			// The first list element whose key has a mapping wins, taking function and operation
			// from that mapping's first entry. An empty map is returned only when no element
			// matched, and the caller turns that into an error.
			if (eventMapEntry != null && eventMapEntry.length > 0) {
				propertyMap.put("funcName", eventMapEntry[0].getFunction());
				propertyMap.put("operationName", eventMapEntry[0].getOperation());
				propertyMap.put("eventName", list.get(i).get("eventName"));
				return propertyMap;
			}
		}
		return propertyMap;
	}

	/**
	 * 根据方法名查询方法innerid list
	 * 
	 * @param ctx
	 * @param bosType
	 * @param operate
	 * @return
	 */
	private List<Map<String, String>> getEntityMethodRefByOperate(Context ctx, BOSObjectType bosType, String operate) {
		// Walks every event of the entity and records each event method whose referenced method
		// name equals the operation exactly. A method reachable from several events yields one
		// entry per event.
		List<Map<String, String>> entityMethodRef = new ArrayList<Map<String, String>>();

		IMetaDataLoader loader = MetaDataLoaderFactory.getMetaDataLoader(ctx);
		IMetaDataPK entityPk = loader.getEntityObjectPK(bosType);
		EntityObjectInfo entityInfo = (EntityObjectInfo) MetaDataLoaderFactory.getLocalMetaDataLoader(ctx)
				.getBusinessObject(entityPk);
		EventCollection events = entityInfo.getEvents();
		for (int i = 0; i < events.size(); i++) {
			EventInfo eventInfo = events.get(i);
			EventMethodCollection eventMethods = eventInfo.getEventMethods();
			for (int j = 0; j < eventMethods.size(); j++) {
				EventMethodInfo eventMethodInfo = eventMethods.get(j);
				MethodInfo methodInfo = eventMethodInfo.getMethodRef();
				if (operate.equals(methodInfo.getName())) {
					Map<String, String> properties = new HashMap<String, String>();
					properties.put("innerID", methodInfo.getInnerID());
					properties.put("eventName", eventInfo.getName());
					properties.put("bosType", bosType.toString());
					entityMethodRef.add(properties);
				}
			}
		}
		return entityMethodRef;
	}

	/**
	 * 根据单据id查询是否已经关联工作流，如果已经关联，抛出异常，禁止重新启动工作流
	 * @param billIds
	 * @throws Exception 
	 */
	private void checkWorkFlowById(ConnectorContext conContext, String [] billIds) throws Exception {
		//首先通过工作流接口查询当前单据的工作流对应的信息
		List<Map<String,Object>> list = WorkflowHandleUtil.getWorkFlowStateById(conContext, "FREFID", billIds);
		//从查询的信息中抽取出单据的id列表，作为异常信息中的返回
		List<String> boundBillIds = new ArrayList<String>();
		// A row counts as bound only when its billObjId is not null.
		for(int i = 0;i < list.size();i++){
			if(list.get(i).get("billObjId") != null){
				boundBillIds.add(list.get(i).get("billObjId").toString());
			}
		}
		// All bound ids are collected before throwing, so the message lists every bound bill
		// rather than only the first.
		if(boundBillIds != null && boundBillIds.size() > 0){
			throw new Exception(new StringBuilder().append("单据ids：").append(boundBillIds).append("已经关联工作流，禁止重新启动工作流。").toString());
		}
		
	}

}
