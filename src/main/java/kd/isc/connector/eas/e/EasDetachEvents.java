/*
 * Removes the event bindings a trigger holds on an entity. deleteEvents runs on the context's
 * connection, the data center's EventBindingCache is re-initialised from that connection, the
 * connection is disposed, and then the members cache is cleared. The context must be an
 * EasContext.
 */
package kd.isc.connector.eas.e;

import java.sql.Connection;
import java.util.Map;

import kd.isc.connector.eas.ClearCacheUtil;
import kd.isc.connector.eas.EasContext;
import kd.isc.iscb.util.connector.EventBindingCache;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.server.AbstractCommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.dt.D;

public class EasDetachEvents extends AbstractCommandExecutor {

	@Override
	protected Object exec(ConnectorContext ctx, Map<String, Object> params) {

		String isc_hub = D.s(params.get("isc_hub"));
		EventBindingUtil.TriggerType trigger_type = EventBindingUtil.TriggerType.get(D.s(params.get("trigger_type")));
		long trigger_id = D.l(params.get("trigger_id"));
		String entity = D.s(params.get("entity"));
		Connection cn = ctx.getConnection();
		EasContext easContext = (EasContext) ctx;
		String dataCenter = easContext.getDataCenter();
		try {
			EventBindingUtil.deleteEvents(cn, isc_hub, entity, trigger_type, trigger_id);
			EventBindingCache.init(dataCenter, cn);
		} finally {
			ctx.dispose(cn);
		}
		// Clearing runs only after the connection is disposed, and only if both the delete and the
		// cache init succeeded.
		ClearCacheUtil.clearMembersCache(easContext.getProtocal(), dataCenter, easContext.getQueryString()); 
		return "OK";
	}

	public String getCommand() {
		return "detach_events";
	}
}
