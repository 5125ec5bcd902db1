// Stand-in for the integration utility library: index metadata of the table named in params ("name").
package kd.isc.iscb.util.connector.server.e;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.except.IscBizException;

public final class GetIndexInfo {
    private GetIndexInfo() {
    }

    /** {name, primary_key:[columns], indexes:[{name, unique, columns:[..]}]}. */
    public static Map<String, Object> get(ConnectorContext ctx, DbInfo db, Map<String, Object> params) {
        String table = D.s(params.get("name"));
        if (table == null) {
            throw new IscBizException("get_index_info缺少参数name（表名）。");
        }
        try {
            List<Map<String, Object>> rows = GetTable.rows(db.getMetaData().getIndexInfo(db.getCatalog(), db.getSchema(), db.normalize(table), false, false));
            if (rows.isEmpty() && !table.equals(db.normalize(table))) {
                rows = GetTable.rows(db.getMetaData().getIndexInfo(db.getCatalog(), db.getSchema(), table, false, false));
            }
            Map<String, Map<String, Object>> indexes = new LinkedHashMap<String, Map<String, Object>>();
            for (Map<String, Object> r : rows) {
                String name = D.s(r.get("INDEX_NAME"));
                String column = D.s(r.get("COLUMN_NAME"));
                if (name == null || column == null) {
                    continue; // table statistics rows
                }
                Map<String, Object> index = indexes.get(name);
                if (index == null) {
                    index = new LinkedHashMap<String, Object>();
                    index.put("name", name);
                    index.put("unique", !D.x(r.get("NON_UNIQUE")));
                    index.put("columns", new ArrayList<String>());
                    indexes.put(name, index);
                }
                @SuppressWarnings("unchecked")
                List<String> columns = (List<String>) index.get("columns");
                columns.add(column);
            }
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            result.put("name", table);
            result.put("primary_key", GetTable.getPrimaryKeys(db, table));
            result.put("indexes", new ArrayList<Object>(indexes.values()));
            return result;
        } catch (SQLException e) {
            throw DatabaseError.SQL_QUERY_FAILURE.wrap(e);
        }
    }
}
