/*
 * Serves "get_workflow_state" by reading process instance IDs from "proc_inst_id_list" and looking
 * up their workflow states by the FPROCINSTID column. Any exception from the lookup is logged,
 * then rethrown wrapped as a business error.
 */
package kd.isc.connector.eas.e;

import java.util.Map;

import kd.isc.connector.eas.EasContext;
import kd.isc.connector.eas.EasSideError;
import kd.isc.connector.eas.e.util.WorkflowHandleUtil;
import kd.isc.iscb.util.connector.server.AbstractCommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;

/**
 * 按流程实例ID查询EAS工作流实例的状态。
 */
public final class GetWorkflowState extends AbstractCommandExecutor {
	@Override
	public String getCommand() {
		return "get_workflow_state";
	}

	@Override
	protected Object exec(ConnectorContext ctx, Map<String, Object> params) {
		String emptyMessage = "工作流实例列表idList的值不允许为空。";
		String[] procInstIds = WorkflowHandleUtil.getIds(params, "proc_inst_id_list", emptyMessage);

		// Reading the IDs happens outside this try, so failures there propagate unwrapped and
		// unlogged.
		try {
			return WorkflowHandleUtil.getWorkFlowStateById(ctx, "FPROCINSTID", procInstIds);
		} catch (Exception e) {
			EasContext.getErrLogger().error("执行getWorkflowState指令出错。", e);
			throw EasSideError.BIZ_ERROR.wrap(e);
		}
	}

}
