// Stand-in for the integration utility library: parameterised JDBC helpers.
package kd.isc.iscb.util.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;
import java.util.List;

import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.io.ObjectReader;

public final class DbUtil {
    private DbUtil() {
    }

    /** Streams rows; labels lowercased, values narrowed by column type (binary as lowercase hex). Closes itself at the end. */
    public static ObjectReader<DataRow> executeQuery(Connection cn, String sql, List<?> values, List<?> types) {
        PreparedStatement ps = null;
        try {
            ps = prepare(cn, sql, values, types);
            final ResultSet rs = ps.executeQuery();
            final PreparedStatement st = ps;
            final ResultSetMetaData md = rs.getMetaData();
            final int n = md.getColumnCount();
            final DataType[] dts = new DataType[n];
            for (int i = 0; i < n; i++) {
                dts[i] = DataTypeUtil.getDataType(md.getColumnType(i + 1));
            }
            return new ObjectReader<DataRow>() {
                private boolean closed;

                public DataRow read() {
                    if (closed) {
                        return null;
                    }
                    try {
                        if (!rs.next()) {
                            close();
                            return null;
                        }
                        DataRow row = new DataRow();
                        for (int i = 0; i < n; i++) {
                            Object v = rs.getObject(i + 1);
                            row.put(md.getColumnLabel(i + 1), v == null ? null : dts[i].narrow(v));
                        }
                        return row;
                    } catch (SQLException e) {
                        close();
                        throw DatabaseError.SQL_QUERY_FAILURE.wrap(e);
                    }
                }

                public void close() {
                    if (!closed) {
                        closed = true;
                        closeQuietly(rs, st);
                    }
                }
            };
        } catch (SQLException e) {
            closeQuietly(null, ps);
            throw DatabaseError.SQL_QUERY_FAILURE.wrap(new SQLException(e.getMessage() + " [" + sql + "]", e));
        }
    }

    /** Counts the rows of a query; a trailing top-level ORDER BY is dropped first. */
    public static long executeCount(Connection cn, String sql, List<?> values, List<?> types) {
        Object v = executeScalar(cn, "select count(1) from (" + stripOrderBy(sql) + ") t_cnt", values, types);
        return v == null ? 0 : ((Number) v).longValue();
    }

    public static Object executeScalar(Connection cn, String sql) {
        return executeScalar(cn, sql, null, null);
    }

    /** First cell of the first row, or null. */
    public static Object executeScalar(Connection cn, String sql, List<?> values, List<?> types) {
        ObjectReader<DataRow> r = executeQuery(cn, sql, values, types);
        try {
            DataRow row = r.read();
            return row == null || row.isEmpty() ? null : row.values().iterator().next();
        } finally {
            r.close();
        }
    }

    public static int executeUpdate(Connection cn, String sql) {
        return executeUpdate(cn, sql, null, null);
    }

    public static int executeUpdate(Connection cn, String sql, List<?> values, List<?> types) {
        PreparedStatement ps = null;
        try {
            ps = prepare(cn, sql, values, types);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw DatabaseError.SQL_QUERY_FAILURE.wrap(new SQLException(e.getMessage() + " [" + sql + "]", e));
        } finally {
            closeQuietly(null, ps);
        }
    }

    /** Commits first when asked and the connection is not auto-commit; never rolls back. Null-safe. */
    public static void close(Connection cn, boolean commit) {
        if (cn == null) {
            return;
        }
        try {
            if (commit && !cn.getAutoCommit()) {
                cn.commit();
            }
        } catch (SQLException e) {
            throw DatabaseError.SQL_QUERY_FAILURE.wrap(e);
        } finally {
            try {
                cn.close();
            } catch (SQLException ignore) {
                // already closed or broken
            }
        }
    }

    public static void close(ObjectReader<?> reader) {
        if (reader != null) {
            reader.close();
        }
    }

    private static PreparedStatement prepare(Connection cn, String sql, List<?> values, List<?> types) throws SQLException {
        PreparedStatement ps = cn.prepareStatement(sql);
        try {
            List<?> vs = values == null ? Collections.emptyList() : values;
            for (int i = 0; i < vs.size(); i++) {
                Object t = types != null && i < types.size() ? types.get(i) : null;
                Object v = vs.get(i);
                if (v == null) {
                    ps.setNull(i + 1, t == null ? Types.VARCHAR : ((Number) t).intValue());
                } else if (t == null) {
                    ps.setObject(i + 1, v);
                } else {
                    ps.setObject(i + 1, v, ((Number) t).intValue());
                }
            }
            return ps;
        } catch (SQLException e) {
            ps.close();
            throw e;
        }
    }

    private static void closeQuietly(ResultSet rs, PreparedStatement ps) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (SQLException ignore) {
            // nothing to do
        }
        try {
            if (ps != null) {
                ps.close();
            }
        } catch (SQLException ignore) {
            // nothing to do
        }
    }

    static String stripOrderBy(String sql) {
        int depth = 0, cut = -1;
        char quote = 0;
        String lower = sql.toLowerCase();
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (depth == 0 && lower.startsWith("order", i) && (i == 0 || !Character.isLetterOrDigit(sql.charAt(i - 1)) && sql.charAt(i - 1) != '_')
                    && lower.substring(i + 5).matches("(?s)\\s+by\\b.*")) {
                cut = i;
            }
        }
        return cut < 0 ? sql : sql.substring(0, cut);
    }
}
