/*
 * Runs a batch business action on an entity for the "do_batch_biz_action" command. exec checks
 * WRITE permission on the entity, treats a missing action or _SAVE as "save", builds a BOS context
 * for the optional proxy user, and puts that context and the judge fields on the thread. It then
 * runs DoBizAction.doBatchAction and flattens each Response into a map. Any failure is logged with
 * the entity and action, unpacked, and rethrown as BIZ_ERROR. The thread values are always cleared
 * afterwards.
 */
package kd.isc.connector.eas.e;

import com.kingdee.bos.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.connector.eas.EasContext;
import kd.isc.connector.eas.EasSideError;
import kd.isc.connector.eas.EasThreadParamUtil;
import kd.isc.connector.eas.Util;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.connector.server.AbstractCommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.dt.D;

public class DoBatchBizActionService extends AbstractCommandExecutor {

	@Override
	protected Object exec(ConnectorContext ctx, Map<String, Object> params) {
		String entity = D.s(params.get("entity"));
		if (!ctx.isValid(entity, ConnectorContext.Operation.WRITE)) {
			throw EasSideError.OUT_OF_PERMISSION.create(new String[] { entity });
		}
		String action = D.s(params.get("action"));
		// A missing action and the _SAVE constant's name both become the lowercase "save" passed
		// to doBatchAction; any other value passes through unchanged.
		if (action == null || TableAction._SAVE.name().equals(action)) {
			action = "save";
		}
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> batchData = (List<Map<String, Object>>) params.get("batchData");
		String proxy_user = D.s(params.get("proxy_user"));
		Context bos_context = Util.generateBosCtx(ctx, proxy_user);
		@SuppressWarnings("unchecked")
		Map<String, List<String>> judgeFields = (Map<String, List<String>>) params.get("judgeFields");
		try {
			EasThreadParamUtil.setThreadCtx(bos_context);
			// The judge fields are also passed directly to doBatchAction, so they are available
			// both ways.
			EasThreadParamUtil.setJudgeFields(judgeFields);
			List<Response> responses = new DoBizAction().doBatchAction(bos_context, entity, batchData, judgeFields, action);
			return castResponsesToList(responses);
		} catch (Exception e) {
			String err = "批量调用实体【"+entity+"】操作【"+action+"】失败，失败原因：";
			EasContext.getErrLogger().error(err, e);
			// Util.unpackageEx is applied before wrapping, so the error carries the inner cause
			// rather than an outer wrapper.
			throw EasSideError.BIZ_ERROR.wrap(Util.unpackageEx(e));
		} finally {
			// Both thread values are removed in the finally, so they do not outlive this call
			// whether it succeeds or fails.
			EasThreadParamUtil.removeThreadCtx();
			EasThreadParamUtil.removeJudgeFields();
		}
	}

	/**
	 * Each map carries id, the response type's enum name, errorMessage and $entry_mapping. The
	 * list keeps the order of the responses.
	 */
	private List<Map<String, Object>> castResponsesToList(List<Response> responses) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(responses.size());
		for (Response rs : responses) {
			Map<String, Object> result = new HashMap<>();
			result.put("id", rs.getId());
			result.put("type", rs.getType().name());
			result.put("errorMessage", rs.getErrorMessage());
			result.put("$entry_mapping", rs.getEntryMappings());
			list.add(result);
		}
		return list;
	}

	@Override
	public String getCommand() {
		return "do_batch_biz_action";
	}

}
