/*
 * Caches table metadata by data center and upper-cased table name. On a miss it loads the metadata
 * through GetTableInfo on a short-lived connection. getConnection opens a connection through a new
 * EasContext for the data center.
 */
package kd.isc.connector.eas;

import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.isc.connector.eas.e.GetTableInfo;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;

/**
 * 数据中心中物理表的列与主键信息，按（数据中心，表名）缓存
 */
public class TableUtil {
    private static final Map<String, Table> tables = new ConcurrentHashMap<String, Table>();

    public static Table getTable(String dataCenter, String tableName) {
        // Example: data center DC1 and table t_bd_x give the key DC1/T_BD_X, so lookups ignore the
        // case of the table name.
        String key = dataCenter + "/" + tableName.toUpperCase();
        Table table = tables.get(key);
        // Two threads that miss at the same time both load, and the later put overwrites the
        // earlier one; entries are never removed.
        if (table == null) {
            Connection cn = getConnection(dataCenter);
            try {
                table = GetTableInfo.getTable(cn, tableName);
            } finally {
                DbUtil.close(cn, false);
            }
            tables.put(key, table);
        }
        return table;
    }

    /**
     * The caller closes the connection.
     */
    public static Connection getConnection(String dataCenter) {
        return new EasContext(dataCenter).getConnection();
    }
}
