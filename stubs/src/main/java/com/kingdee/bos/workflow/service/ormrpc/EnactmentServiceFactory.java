// Stand-in for the host workflow engine's enactment service factory (reads T_WFR_PROCINST/T_WFR_PROCINSTREF).
package com.kingdee.bos.workflow.service.ormrpc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import com.kingdee.bos.Context;
import com.kingdee.bos.service.job.util.DbConnector;
import com.kingdee.bos.workflow.ProcessInstInfo;
import com.kingdee.bos.workflow.WfException;

public final class EnactmentServiceFactory {
    private EnactmentServiceFactory() {
    }

    public static IEnactmentService createEnactService(final Context ctx) {
        return new IEnactmentService() {
            public ProcessInstInfo[] getProcessInstanceByHoldedObjectId(String boId) throws WfException {
                List<ProcessInstInfo> list = new ArrayList<ProcessInstInfo>();
                try (Connection cn = DbConnector.getConnection(ctx);
                        PreparedStatement ps = cn.prepareStatement("select P.FPROCINSTID, P.FPROCDEFID, P.FSTATE, P.FCREATEDTIME"
                                + " from T_WFR_PROCINST P inner join T_WFR_PROCINSTREF R on P.FPROCINSTID = R.FPROCINSTID"
                                + " where R.FREFID = ? order by P.FCREATEDTIME")) {
                    ps.setString(1, boId);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            list.add(new ProcessInstInfo(rs.getString(1), rs.getString(2), rs.getString(3), rs.getTimestamp(4)));
                        }
                    }
                } catch (Exception e) {
                    throw new WfException(e);
                }
                return list.toArray(new ProcessInstInfo[list.size()]);
            }
        };
    }
}
