/*
 * Job handler that deletes event-queue rows in the sent state whose push time is older than the
 * retention period, then asks to run again an hour later. execute computes the cutoff and
 * delegates to clean. It logs any failure instead of rethrowing it, so the returned Delay still
 * reschedules the job.
 */
package kd.isc.connector.eas;

import com.kingdee.bos.service.job.core.IJobHandler;
import com.kingdee.bos.service.job.core.Job;
import com.kingdee.bos.service.job.returns.Delay;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.db.DbUtil;

/**
 * 定期清理事件队列 T_ISCB_CON_EVT_QUE 中已推送且超过保留期的记录
 */
public class EventLogCleaner implements IJobHandler {
    private static final long serialVersionUID = 1L;

    /**
     * Seven days in milliseconds: 7*24*60*60*1000 = 604800000. The L on the last factor makes the
     * product a long.
     */
    public static final long RETENTION = 7 * 24 * 60 * 60 * 1000L;
    /**
     * One hour: 60*60*1000 = 3600000 ms between runs.
     */
    public static final long INTERVAL = 60 * 60 * 1000L;

    private static final String DELETE_SENT = "DELETE FROM T_ISCB_CON_EVT_QUE WHERE FSTATE = ? AND FPUSHTIME < ?";

    private String dataCenter;

    public EventLogCleaner(String dataCenter) {
        this.dataCenter = dataCenter;
    }

    @Override
    public Object execute(Job job) {
        try {
            clean(System.currentTimeMillis() - RETENTION);
        } catch (Throwable e) {
            EasContext.getErrLogger().warn("清理数据中心（" + dataCenter + "）的事件日志失败！", e);
        }
        return new Delay(INTERVAL);
    }

    /**
     * Deletes the rows pushed before cutoff; returns their number.
     */
    int clean(long cutoff) {
        // Values bind in order to FSTATE and FPUSHTIME. Rows with a null push time never satisfy
        // the less-than comparison in SQL, so they are kept.
        List<Object> values = Arrays.<Object>asList(EventBindingUtil.SENT, new Timestamp(cutoff));
        List<Integer> types = Arrays.asList(Types.VARCHAR, Types.TIMESTAMP);
        Connection cn = TableUtil.getConnection(dataCenter);
        try {
            return DbUtil.executeUpdate(cn, DELETE_SENT, values, types);
        } finally {
            DbUtil.close(cn, true);
        }
    }
}
