// Stand-in for the host server's data-center connection provider (H2, thread-bound transaction).
package com.kingdee.bos.service.job.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.kingdee.bos.BOSException;
import com.kingdee.bos.Context;

import standin.host.Host;

public final class DbConnector {
    private static final ThreadLocal<Map<String, Connection>> TX = new ThreadLocal<Map<String, Connection>>();

    private DbConnector() {
    }

    public static Connection getConnection(Context ctx) throws BOSException {
        if (ctx == null) {
            throw new BOSException("no context");
        }
        return getConnection(ctx.getAIS());
    }

    public static Connection getConnection(String dc) throws BOSException {
        try {
            Host.bootstrap(dc);
            Map<String, Connection> tx = TX.get();
            if (tx == null) {
                return Host.open(dc);
            }
            Connection cn = tx.get(dc);
            if (cn == null) {
                cn = Host.open(dc);
                cn.setAutoCommit(false);
                tx.put(dc, cn);
            }
            return shared(cn);
        } catch (SQLException | RuntimeException e) {
            throw new BOSException("cannot connect to data center " + dc + ": " + e.getMessage(), e);
        }
    }

    /** Starts a thread-bound transaction; false if one is already running (the caller then joins it). */
    public static boolean begin() {
        if (TX.get() != null) {
            return false;
        }
        TX.set(new LinkedHashMap<String, Connection>());
        return true;
    }

    /** Ends the transaction if this caller began it (owner): commits or rolls back every connection it opened. */
    public static void end(boolean owner, boolean commit) throws BOSException {
        if (!owner) {
            return;
        }
        Map<String, Connection> tx = TX.get();
        TX.remove();
        SQLException failure = null;
        for (Connection cn : tx.values()) {
            try (Connection c = cn) {
                if (commit) {
                    c.commit();
                } else {
                    c.rollback();
                }
            } catch (SQLException e) {
                failure = e;
            }
        }
        if (failure != null && commit) {
            throw new BOSException("commit failed: " + failure.getMessage(), failure);
        }
    }

    private static Connection shared(final Connection cn) {
        return (Connection) Proxy.newProxyInstance(DbConnector.class.getClassLoader(), new Class<?>[] {Connection.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) throws Throwable {
                        String n = m.getName();
                        if ((n.equals("close") || n.equals("commit") || n.equals("setAutoCommit") || n.equals("rollback"))
                                && (args == null || args.length == 0 || n.equals("setAutoCommit"))) {
                            return null;
                        }
                        if (n.equals("isClosed") && args == null) {
                            return false;
                        }
                        try {
                            return m.invoke(cn, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                });
    }
}
