/*
 * Handles a connector callback by casting the context to EasContext, opening a shadow BOS context
 * for its data center, and logging that context's AIS and the raw response at warn level.
 */
package kd.isc.connector.eas.e;

import com.kingdee.bos.Context;
import com.kingdee.bos.service.job.util.Ctx;

import java.util.Map;

import kd.isc.connector.eas.EasContext;
import kd.isc.iscb.util.connector.server.CallbackHandler;
import kd.isc.iscb.util.connector.server.ConnectorContext;

public class CallbackImplDemo implements CallbackHandler {

	@Override
	public void handle(ConnectorContext ctx, Map<String, Object> response) {//这个方法仅供展示将bos_ctx转化成ais字符串，
		EasContext easCtx = (EasContext)ctx;
		Context newShadowContext = Ctx.newShadowContext(easCtx.getDataCenter());
		EasContext.getErrLogger().warn(newShadowContext.getAIS());
		EasContext.getErrLogger().warn(response);
	}

}
