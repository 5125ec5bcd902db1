// Stand-in for the host workflow engine: starts process instances for bills as rows of T_WFR_PROCINST/T_WFR_PROCINSTREF.
package com.kingdee.bos.workflow.enactment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.UUID;

import com.kingdee.bos.BOSException;
import com.kingdee.bos.Context;
import com.kingdee.bos.service.job.util.DbConnector;
import com.kingdee.bos.util.BOSUuid;
import com.kingdee.bos.workflow.WfException;
import com.kingdee.bos.workflow.biz.WfBizEvent;
import com.kingdee.bos.workflow.biz.WfDirectCreateProcessEvent;
import com.kingdee.bos.workflow.transaction.WfTxContext;

public class WfEngine {
    private static final String DEF_BY_TYPE = "select top 1 FPROCDEFID, FNAME_L1, FNAME_L2, FNAME_L3 from T_WFR_PROCDEF a"
            + " where a.FINNERVERSION = (select max(FINNERVERSION) from T_WFR_PROCDEF where FPROCDEFID = a.FPROCDEFID)"
            + " and a.FBILLBOSTYPE = ? and a.FENABLE = 1 order by FCREATEDTIME desc";
    private static final String DEF_BY_ID = "select top 1 FPROCDEFID, FNAME_L1, FNAME_L2, FNAME_L3 from T_WFR_PROCDEF"
            + " where FPROCDEFID = ? and FENABLE = 1 order by FINNERVERSION desc";
    private final Context ctx;

    private WfEngine(Context ctx) {
        this.ctx = ctx;
    }

    public static WfEngine getEngine(Context ctx) {
        return new WfEngine(ctx);
    }

    /** Starts the enabled, highest-version definition of the bill's type for the bill. */
    public void acceptEvent(WfBizEvent event) throws WfException {
        String boId = event.getBoId();
        start(boId, DEF_BY_TYPE, BOSUuid.read(boId).getType().toString());
    }

    public void acceptWfDirectCreateProcessEventSupport(WfDirectCreateProcessEvent event) throws WfException {
        start(event.getBoId(), DEF_BY_ID, event.getProcDefId());
    }

    private void start(String boId, String defSql, String key) throws WfException {
        Connection cn = null;
        boolean own = false;
        try {
            cn = WfTxContext.connection(ctx);
            if (cn == null) {
                cn = DbConnector.getConnection(ctx);
                own = true;
            }
            String defId;
            String[] names = new String[3];
            try (PreparedStatement ps = cn.prepareStatement(defSql)) {
                ps.setString(1, key);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        throw new WfException("no enabled workflow definition for " + key + " (bill " + boId + ")");
                    }
                    defId = rs.getString(1);
                    for (int i = 0; i < 3; i++) {
                        names[i] = rs.getString(i + 2);
                    }
                }
            }
            String instId = UUID.randomUUID().toString();
            try (PreparedStatement ps = cn.prepareStatement("insert into T_WFR_PROCINST (FPROCINSTID, FPROCDEFID, FSTATE,"
                    + " FCREATEDTIME, FPROCINSTTOPIC_L1, FPROCINSTTOPIC_L2, FPROCINSTTOPIC_L3) values (?,?,?,?,?,?,?)")) {
                ps.setString(1, instId);
                ps.setString(2, defId);
                ps.setString(3, "open.running");
                ps.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
                for (int i = 0; i < 3; i++) {
                    ps.setString(i + 5, (names[i] == null ? defId : names[i]) + " " + boId);
                }
                ps.executeUpdate();
            }
            try (PreparedStatement ps = cn.prepareStatement(
                    "insert into T_WFR_PROCINSTREF (FPROCINSTID, FREFID, FTYPE) values (?,?,1)")) {
                ps.setString(1, instId);
                ps.setString(2, boId);
                ps.executeUpdate();
            }
        } catch (WfException e) {
            WfTxContext.setRollbackOnly();
            throw e;
        } catch (SQLException | BOSException e) {
            WfTxContext.setRollbackOnly();
            throw new WfException(e);
        } finally {
            if (own) {
                try {
                    cn.close();
                } catch (SQLException e) {
                    // closing a used connection; nothing to undo
                }
            }
        }
    }
}
