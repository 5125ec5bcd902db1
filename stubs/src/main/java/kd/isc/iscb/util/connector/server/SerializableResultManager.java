// Stand-in for the integration utility library: result chunks kept in the data center (T_ISCB_TMP_MAIN, T_ISCB_TMP_RETURNS).
package kd.isc.iscb.util.connector.server;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.i.Hex;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Json;

public final class SerializableResultManager {
    private static final String MAIN = "T_ISCB_TMP_MAIN";
    private static final String RETURNS = "T_ISCB_TMP_RETURNS";

    private SerializableResultManager() {
    }

    public static void createTmpMainTable(Connection cn) {
        DbUtil.executeUpdate(cn, "CREATE TABLE " + MAIN
                + " (FID VARCHAR(44) NOT NULL PRIMARY KEY, FCOMMAND VARCHAR(100), FSTATUS CHAR(1), FERROR CLOB, FCREATETIME TIMESTAMP)");
    }

    /** Index on FCREATETIME (for cleaners); created once. */
    public static void createIndexOnTmpMain(Connection cn) {
        if (!hasIndexOn(cn, MAIN, "FCREATETIME")) {
            DbUtil.executeUpdate(cn, "CREATE INDEX IX_ISCB_TMP_MAIN_CT ON " + MAIN + " (FCREATETIME)");
        }
    }

    public static void createResultTable(Connection cn, String blobType) {
        if (!blobType.matches("[A-Za-z_ ]+(\\(\\s*\\d+\\s*\\))?")) {
            throw new IscBizException("非法的二进制列类型：" + blobType);
        }
        DbUtil.executeUpdate(cn, "CREATE TABLE " + RETURNS + " (FID VARCHAR(44) NOT NULL, FSEQ INT NOT NULL, FDATA " + blobType + ")");
        DbUtil.executeUpdate(cn, "CREATE INDEX IX_ISCB_TMP_RETURNS_ID ON " + RETURNS + " (FID, FSEQ)");
    }

    /** Adds FHASMORE once. */
    public static void addHasMoreFieldToReturnTable(Connection cn) {
        if (!hasColumn(cn, RETURNS, "FHASMORE")) {
            DbUtil.executeUpdate(cn, "ALTER TABLE " + RETURNS + " ADD FHASMORE INT DEFAULT 0");
        }
    }

    public static void removeChunks(ConnectorContext ctx, String id) {
        Connection cn = ctx.getConnection();
        try {
            DbUtil.executeUpdate(cn, "delete from " + RETURNS + " where FID=?", Arrays.asList(id), Arrays.asList(Types.VARCHAR));
            DbUtil.executeUpdate(cn, "delete from " + MAIN + " where FID=?", Arrays.asList(id), Arrays.asList(Types.VARCHAR));
        } finally {
            ctx.dispose(cn);
        }
    }

    /** Takes the next chunk of a result: {data, hasMore, id}; the result is removed after its last chunk. */
    public static Object getResult(ConnectorContext ctx, String id) {
        Connection cn = ctx.getConnection();
        try {
            for (int attempt = 0; attempt < 5; attempt++) {
                DataRow row;
                ObjectReader<DataRow> r = DbUtil.executeQuery(cn, "select FSEQ, FDATA, FHASMORE from " + RETURNS + " where FID=? order by FSEQ",
                        Arrays.asList(id), Arrays.asList(Types.VARCHAR));
                try {
                    row = r.read();
                } finally {
                    r.close();
                }
                if (row == null) {
                    throw new IscBizException("结果（" + id + "）不存在、已过期或已取完。");
                }
                int deleted = DbUtil.executeUpdate(cn, "delete from " + RETURNS + " where FID=? and FSEQ=?", Arrays.asList(id, row.get("fseq")),
                        Arrays.asList(Types.VARCHAR, Types.INTEGER));
                if (deleted == 0) {
                    continue; // taken by a concurrent reader
                }
                boolean hasMore = D.x(row.get("fhasmore"));
                if (!hasMore) {
                    DbUtil.executeUpdate(cn, "delete from " + MAIN + " where FID=?", Arrays.asList(id), Arrays.asList(Types.VARCHAR));
                }
                String hex = (String) row.get("fdata");
                Map<String, Object> chunk = new LinkedHashMap<String, Object>();
                chunk.put("data", hex == null ? null : Json.toObject(new String(Hex.decode(hex), StandardCharsets.UTF_8)));
                chunk.put("hasMore", hasMore);
                chunk.put("id", hasMore ? id : null);
                return chunk;
            }
            throw new IscBizException("结果（" + id + "）正被并发读取，请重试。");
        } finally {
            ctx.dispose(cn);
        }
    }

    /** Stores one chunk (replacing the same id and seq); a main row records the id for cleaners. */
    static void saveChunk(ConnectorContext ctx, String id, String command, int seq, byte[] data, boolean hasMore) {
        Connection cn = ctx.getConnection();
        try {
            if (DbUtil.executeScalar(cn, "select 1 from " + MAIN + " where FID=?", Arrays.asList(id), Arrays.asList(Types.VARCHAR)) == null) {
                DbUtil.executeUpdate(cn, "insert into " + MAIN + " (FID, FCOMMAND, FSTATUS, FCREATETIME) values (?, ?, ?, ?)",
                        Arrays.asList(id, command, "1", new Timestamp(System.currentTimeMillis())),
                        Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.CHAR, Types.TIMESTAMP));
            }
            DbUtil.executeUpdate(cn, "delete from " + RETURNS + " where FID=? and FSEQ=?", Arrays.asList(id, seq), Arrays.asList(Types.VARCHAR, Types.INTEGER));
            DbUtil.executeUpdate(cn, "insert into " + RETURNS + " (FID, FSEQ, FDATA, FHASMORE) values (?, ?, ?, ?)",
                    Arrays.asList(id, seq, data, hasMore ? 1 : 0), Arrays.asList(Types.VARCHAR, Types.INTEGER, Types.BLOB, Types.INTEGER));
        } finally {
            ctx.dispose(cn);
        }
    }

    private static boolean hasColumn(Connection cn, String table, String column) {
        try {
            DatabaseMetaData md = cn.getMetaData();
            return exists(md.getColumns(null, null, table, column)) || exists(md.getColumns(null, null, lower(table), lower(column)));
        } catch (SQLException e) {
            throw DatabaseError.SQL_QUERY_FAILURE.wrap(e);
        }
    }

    private static boolean hasIndexOn(Connection cn, String table, String column) {
        try {
            DatabaseMetaData md = cn.getMetaData();
            for (String t : new String[] { table, lower(table) }) {
                ResultSet rs = md.getIndexInfo(null, null, t, false, false);
                try {
                    while (rs.next()) {
                        if (column.equalsIgnoreCase(rs.getString("COLUMN_NAME")) && rs.getInt("ORDINAL_POSITION") == 1) {
                            return true;
                        }
                    }
                } finally {
                    rs.close();
                }
            }
            return false;
        } catch (SQLException e) {
            throw DatabaseError.SQL_QUERY_FAILURE.wrap(e);
        }
    }

    private static boolean exists(ResultSet rs) throws SQLException {
        try {
            return rs.next();
        } finally {
            rs.close();
        }
    }

    private static String lower(String s) {
        return s.toLowerCase(Locale.ENGLISH);
    }
}
