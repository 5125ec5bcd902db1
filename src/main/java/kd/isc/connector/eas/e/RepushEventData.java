/*
 * Runs the "repush_event_data" command: the given event ids are put back for pushing on the
 * context's connection, then the push job handler for this data center is told that data has
 * arrived.
 */
package kd.isc.connector.eas.e;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import kd.isc.connector.eas.EasContext;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.server.AbstractCommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;

public class RepushEventData extends AbstractCommandExecutor {

	@Override
	public String getCommand() {
		return "repush_event_data";
	}

	@Override
	protected Object exec(ConnectorContext ctx, Map<String, Object> params) {

		// The list is passed through unchanged; its element type is left to
		// EventBindingUtil.repush.
		List<Object> ids = (List<Object>) params.get("ids");
		Connection cn = ctx.getConnection();
		try {
			final String dataCenter = ((EasContext) ctx).getDataCenter();
			EventBindingUtil.repush(cn, ids);
			// The signal comes after repush so that the handler sees the re-queued events.
			PushDataJobHandler.dataArrived(dataCenter);
		} finally {
			ctx.dispose(cn);
		}
		return "ok";
	}

}
