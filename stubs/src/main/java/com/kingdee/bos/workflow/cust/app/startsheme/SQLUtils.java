// Stand-in for the host workflow engine's SQL helper: runs a parameterised query, rows detached from the connection.
package com.kingdee.bos.workflow.cust.app.startsheme;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import com.kingdee.bos.BOSException;
import com.kingdee.bos.Context;
import com.kingdee.bos.service.job.util.DbConnector;
import com.kingdee.jdbc.rowset.IRowSet;

public final class SQLUtils {
    private SQLUtils() {
    }

    public static IRowSet executeQuery(Context ctx, String sql, Object[] params) throws BOSException, SQLException {
        final CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
        try (Connection cn = DbConnector.getConnection(ctx); PreparedStatement ps = cn.prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                rows.populate(rs);
            }
        }
        return (IRowSet) Proxy.newProxyInstance(SQLUtils.class.getClassLoader(), new Class<?>[] {IRowSet.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        try {
                            return m.invoke(rows, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                });
    }
}
