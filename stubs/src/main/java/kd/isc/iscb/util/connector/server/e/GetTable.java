// Stand-in for the integration utility library: a table's columns and primary key from JDBC metadata.
package kd.isc.iscb.util.connector.server.e;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.err.DatabaseError;

public final class GetTable {
    private GetTable() {
    }

    /** Rows of DatabaseMetaData.getColumns keyed by their JDBC labels (COLUMN_NAME, DATA_TYPE, NULLABLE, ...). */
    public static List<Map<String, Object>> getFields(DbInfo db, String table) {
        try {
            List<Map<String, Object>> rows = rows(db.getMetaData().getColumns(db.getCatalog(), db.getSchema(), db.normalize(table), null));
            if (rows.isEmpty() && !table.equals(db.normalize(table))) {
                rows = rows(db.getMetaData().getColumns(db.getCatalog(), db.getSchema(), table, null));
            }
            return rows;
        } catch (SQLException e) {
            throw DatabaseError.SQL_QUERY_FAILURE.wrap(e);
        }
    }

    /** Primary key column names in key order (a mutable list). */
    public static List<String> getPrimaryKeys(DbInfo db, String table) {
        try {
            List<Map<String, Object>> rows = rows(db.getMetaData().getPrimaryKeys(db.getCatalog(), db.getSchema(), db.normalize(table)));
            if (rows.isEmpty() && !table.equals(db.normalize(table))) {
                rows = rows(db.getMetaData().getPrimaryKeys(db.getCatalog(), db.getSchema(), table));
            }
            String[] names = new String[rows.size()];
            for (Map<String, Object> r : rows) {
                names[((Number) r.get("KEY_SEQ")).intValue() - 1] = (String) r.get("COLUMN_NAME");
            }
            List<String> list = new ArrayList<String>();
            for (String n : names) {
                list.add(n);
            }
            return list;
        } catch (SQLException e) {
            throw DatabaseError.SQL_QUERY_FAILURE.wrap(e);
        }
    }

    static List<Map<String, Object>> rows(ResultSet rs) throws SQLException {
        try {
            ResultSetMetaData md = rs.getMetaData();
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toUpperCase(), rs.getObject(i));
                }
                list.add(row);
            }
            return list;
        } finally {
            rs.close();
        }
    }
}
