/*
 * Handles the invoke_workflow command: for each bill id it starts a workflow directly from a
 * process definition, not through a business event, and returns null. Each bill is first checked
 * for any existing process instance and matched to an enabled definition for its bill type. A
 * create-process event is then passed to the engine in that bill's own workflow transaction. Bills
 * are handled one at a time, so a failure stops the loop after earlier bills have already been
 * started; the failure is logged and rethrown as a business error.
 */
package kd.isc.connector.eas.e;

import com.kingdee.bos.Context;
import com.kingdee.bos.util.BOSObjectType;
import com.kingdee.bos.util.BOSUuid;
import com.kingdee.bos.workflow.ProcessInstInfo;
import com.kingdee.bos.workflow.WfException;
import com.kingdee.bos.workflow.biz.WfDirectCreateProcessEvent;
import com.kingdee.bos.workflow.cust.app.startsheme.SQLUtils;
import com.kingdee.bos.workflow.enactment.WfEngine;
import com.kingdee.bos.workflow.service.ormrpc.EnactmentServiceFactory;
import com.kingdee.bos.workflow.service.ormrpc.IEnactmentService;
import com.kingdee.bos.workflow.transaction.WfTxContext;
import com.kingdee.jdbc.rowset.IRowSet;

import java.util.List;
import java.util.Map;

import kd.isc.connector.eas.EasContext;
import kd.isc.connector.eas.EasSideError;
import kd.isc.connector.eas.Util;
import kd.isc.iscb.util.connector.server.AbstractCommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.dt.D;

/**
 * 触发工作流
 *
 */
public final class InvokeWorkFlow extends AbstractCommandExecutor {

	@Override
	public String getCommand() {
		return "invoke_workflow";
	}

	@Override
	protected Object exec(ConnectorContext ctx, Map<String, Object> params) {

		String proxy_user = D.s(params.get("proxyUser"));
		Context context = Util.generateBosCtx(ctx, proxy_user);
		// The fallback to the connector's user comes after the BOS context is built, so it only
		// sets the user id placed on each create-process event.
		if (proxy_user == null) {
			proxy_user = ((EasContext) ctx).getUserId();
		}
		
		List<String> idList = (List<String>) params.get("idList");
		String[] billIds = new String[idList.size()];
		idList.toArray(billIds);
		
		for (int i = 0; i < idList.size(); i++) {
			WfDirectCreateProcessEvent wfProcessEvent = new WfDirectCreateProcessEvent();
			try {
				BOSObjectType bosType = BOSUuid.read(idList.get(i)).getType();
				// This check runs before the definition lookup, so a bill that already has a
				// process instance is rejected without opening a transaction.
				CheckWorkFlowById(context, idList.get(i));
				String procDef = findProcDefByBillBosType(context, bosType.toString());
				if(procDef == null){
					throw new Exception(new StringBuilder().append("根据单据id：").append(idList.get(i)).append("没有查询到启用状态的工作流。").toString());
				}
				// Each bill gets its own transaction, ended in finally even when the engine
				// throws.
				WfTxContext wfContext = WfTxContext.beginTx(context);
				try {
					wfProcessEvent.setBoId(idList.get(i));
					wfProcessEvent.setUserId(proxy_user);
					wfProcessEvent.setProcDefId(procDef);
					WfEngine.getEngine(context).acceptWfDirectCreateProcessEventSupport(wfProcessEvent);
				} finally {
					wfContext.endTx();
				}
			} catch (Exception e) {
				EasContext.getErrLogger().warn("执行invoke_workflow指令出错", e);
				throw EasSideError.BIZ_ERROR.wrap(e);
			}
		}
		return null;
	}
	
	/**
	 * Any process instance the enactment service returns for the bill blocks a new start.
	 */
	private void CheckWorkFlowById(Context context, String billId) throws Exception{
		IEnactmentService service = EnactmentServiceFactory.createEnactService(context);
		ProcessInstInfo[] procInsts = service.getProcessInstanceByHoldedObjectId(billId);
		if (procInsts.length > 0){
			throw new Exception(new StringBuilder().append("单据id：").append(billId).append("已经有工作流在运行，禁止重新启动工作流。").toString());
		}
		
	}

	private String findProcDefByBillBosType(Context ctx, String billBosType) throws WfException {
		// Selects, among enabled definitions of the bill type, rows whose inner version is the
		// highest for their definition id, newest FCREATEDTIME first. The bill type is bound as a
		// parameter.
		StringBuffer sql = new StringBuffer(300);
		sql.append("select top 1 FPROCDEFID ").append("from t_wfr_procdef a ").append("where a.finnerversion = ")
				.append("(select max(finnerversion) ").append("from t_wfr_procdef ").append("where fprocdefid = a.fprocdefid) ")
				.append("and a.FBillBosType = ? ").append("and a.FENABLE = 1 ").append("order by FCREATEDTIME desc ");
		String result = null;
		try {
			// Only the first row is read. With no row the method returns null, which exec reports
			// as no enabled workflow; any query failure is rethrown as WfException.
			IRowSet rs = SQLUtils.executeQuery(ctx, sql.toString(), new Object[] { billBosType });
			if (rs.next()) {
				result = rs.getString("FPROCDEFID");
			}
			return result;
		} catch (Exception e) {
			throw new WfException(e);
		}
	}
}
