/*
 * Command executor for query_workflow_state. It reads bill ids from idList, rejecting an empty
 * list, and returns their workflow state looked up by FREFID.
 */
package kd.isc.connector.eas.e;

import java.util.Map;

import kd.isc.connector.eas.EasContext;
import kd.isc.connector.eas.EasSideError;
import kd.isc.connector.eas.e.util.WorkflowHandleUtil;
import kd.isc.iscb.util.connector.server.AbstractCommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;

public final class QueryWorkflowState extends AbstractCommandExecutor {
  public String getCommand() {
    return "query_workflow_state";
  }

  protected Object exec(ConnectorContext ctx, Map<String, Object> params) {
    String emptyMessage = "单据Id列表idList的值不允许为空。";
    // emptyMessage is the message used when idList is empty.
    String[] billIds = WorkflowHandleUtil.getIds(params, "idList", emptyMessage);
    try {
      return WorkflowHandleUtil.getWorkFlowStateById(ctx, "FREFID", billIds);
    } catch (Exception e) {
      EasContext.getErrLogger().error("执行queryWorkflowState指令出错。", e);
      throw EasSideError.BIZ_ERROR.wrap(e);
    }
  }
}
