// Stand-in for the host workflow engine's transaction: engine writes between beginTx and endTx share one connection.
package com.kingdee.bos.workflow.transaction;

import java.sql.Connection;
import java.sql.SQLException;

import com.kingdee.bos.BOSException;
import com.kingdee.bos.Context;
import com.kingdee.bos.service.job.util.DbConnector;

public final class WfTxContext {
    private static final ThreadLocal<WfTxContext> CURRENT = new ThreadLocal<WfTxContext>();
    private final Context ctx;
    private Connection cn;
    private boolean failed;

    private WfTxContext(Context ctx) {
        this.ctx = ctx;
    }

    public static WfTxContext beginTx(Context ctx) {
        WfTxContext stale = CURRENT.get();
        if (stale != null) {
            stale.failed = true;
            stale.endTx();
        }
        WfTxContext tx = new WfTxContext(ctx);
        CURRENT.set(tx);
        return tx;
    }

    /** The connection of the transaction open on this thread for ctx's data center, or null when there is none. */
    public static Connection connection(Context ctx) throws BOSException, SQLException {
        WfTxContext tx = CURRENT.get();
        if (tx == null || !tx.ctx.getAIS().equals(ctx.getAIS())) {
            return null;
        }
        if (tx.cn == null) {
            tx.cn = DbConnector.getConnection(tx.ctx);
            tx.cn.setAutoCommit(false);
        }
        return tx.cn;
    }

    /** Makes endTx roll back the open transaction of this thread. */
    public static void setRollbackOnly() {
        WfTxContext tx = CURRENT.get();
        if (tx != null) {
            tx.failed = true;
        }
    }

    public void endTx() {
        if (CURRENT.get() == this) {
            CURRENT.remove();
        }
        if (cn == null) {
            return;
        }
        try {
            if (failed) {
                cn.rollback();
            } else {
                cn.commit();
            }
            cn.setAutoCommit(true);
            cn.close();
        } catch (SQLException e) {
            throw new IllegalStateException("workflow transaction failed: " + e.getMessage(), e);
        } finally {
            cn = null;
        }
    }
}
