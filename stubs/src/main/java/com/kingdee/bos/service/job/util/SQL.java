// Stand-in for the host server's SQL query helper (rows as maps with lower-case keys).
package com.kingdee.bos.service.job.util;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import com.kingdee.bos.BOSException;

public final class SQL {
    private SQL() {
    }

    public static ArrayList<Map<String, Object>> executeQuery(String dataCenter, String sql) throws BOSException {
        return executeQuery(dataCenter, sql, new int[0], new Object[0]);
    }

    public static ArrayList<Map<String, Object>> executeQuery(String dataCenter, String sql, int[] sqlTypes, Object[] values)
            throws BOSException {
        Connection cn = DbConnector.getConnection(dataCenter);
        try {
            PreparedStatement ps = cn.prepareStatement(sql);
            for (int i = 0; values != null && i < values.length; i++) {
                if (sqlTypes == null || i >= sqlTypes.length) {
                    ps.setObject(i + 1, values[i]);
                } else if (values[i] == null) {
                    ps.setNull(i + 1, sqlTypes[i]);
                } else {
                    ps.setObject(i + 1, values[i], sqlTypes[i]);
                }
            }
            return rows(ps.executeQuery());
        } catch (SQLException e) {
            throw new BOSException(e.getMessage(), e);
        } finally {
            try {
                cn.close();
            } catch (SQLException e) {
                // closing only
            }
        }
    }

    /** The rows of a result set as maps with lower-case column labels, CLOBs as strings; closes it. */
    public static ArrayList<Map<String, Object>> rows(ResultSet rs) throws SQLException {
        ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        ResultSetMetaData md = rs.getMetaData();
        while (rs.next()) {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                Object v = rs.getObject(i);
                if (v instanceof Clob) {
                    Clob c = (Clob) v;
                    v = c.getSubString(1, (int) c.length());
                }
                row.put(md.getColumnLabel(i).toLowerCase(), v);
            }
            list.add(row);
        }
        rs.close();
        return list;
    }
}
