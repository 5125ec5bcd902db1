/*
 * Serves "get_index_info" by borrowing a JDBC connection from the context and passing it, wrapped
 * in DbInfo, to the shared index lookup along with the raw params. The connection is given back in
 * finally even when the lookup throws.
 */
package kd.isc.connector.eas.e;

import java.sql.Connection;
import java.util.Map;

import kd.isc.iscb.util.connector.server.AbstractCommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.connector.server.e.DbInfo;

public class GetIndexInfo extends AbstractCommandExecutor {
	@Override
	public String getCommand() {
		return "get_index_info";
	}

	@Override
	protected Map<String, Object> exec(ConnectorContext ctx, Map<String, Object> params) {
		Connection cn = ctx.getConnection();
		try {
			return kd.isc.iscb.util.connector.server.e.GetIndexInfo.get(ctx, new DbInfo(cn), params);
		} finally {
			ctx.dispose(cn);
		}
	}

}
