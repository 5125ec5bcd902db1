/*
 * Builds the "get_metas" catalogue, a map from name to metadata kind, by merging the entity, enum,
 * table and service name lists in that order. Later puts overwrite earlier ones, so a name found
 * in several lists keeps the kind of the last list that contains it. Tables whose names start with
 * VT or GZT are left out.
 */
package kd.isc.connector.eas.e;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.isc.iscb.util.connector.server.AbstractCommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.connector.server.e.GetTables;

public class GetMetaList extends AbstractCommandExecutor {
	@Override
	public String getCommand() {
		return "get_metas";
	}

	@Override
	protected Map<String, MetaType> exec(ConnectorContext ctx, Map<String, Object> params) {
		Map<String, MetaType> metas = new HashMap<String, MetaType>();
		for (String name : GetEntityList.get(ctx)) {
			metas.put(name, MetaType.ENTITY);
		}
		for (String name : GetEnumList.get(ctx)) {
			metas.put(name, MetaType.ENUM);
		}
		for (String name : GetTables.get(ctx)) {
			if (!isTempTable(name))
				metas.put(name, MetaType.TABLE);
		}
		for (String name : GetServiceList.get(ctx)) {
			metas.put(name, MetaType.SERVICE);
		}
		return metas;
	}

	private boolean isTempTable(String tableName) {
		// Upper-casing with the English locale makes the prefix check case-insensitive: "vt_tmp"
		// becomes "VT_TMP" and is skipped.
		String s = tableName.toUpperCase(Locale.ENGLISH);
		if (s.startsWith("VT") || s.startsWith("GZT")) {
			return true;
		}
		return false;
	}
}
