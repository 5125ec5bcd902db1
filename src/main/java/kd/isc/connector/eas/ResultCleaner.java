/*
 * Job handler that, every ten minutes, removes result chunks and their main rows created more than
 * an hour ago. execute derives the cutoff and calls clean, logging any failure instead of
 * rethrowing it so the job stays scheduled. clean runs both deletes on a single connection, chunks
 * first.
 */
package kd.isc.connector.eas;

import com.kingdee.bos.service.job.core.IJobHandler;
import com.kingdee.bos.service.job.core.Job;
import com.kingdee.bos.service.job.returns.Delay;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;
import java.util.List;

import kd.isc.iscb.util.db.DbUtil;

/**
 * 定期清理数据中心中过期（未取走）的结果分块：T_ISCB_TMP_MAIN / T_ISCB_TMP_RETURNS
 */
public class ResultCleaner implements IJobHandler {
    private static final long serialVersionUID = 1L;

    /** Results (and uploaded chunks) older than this are abandoned. */
    public static final long STALE_AGE = 60 * 60 * 1000L;
    /**
     * 10*60*1000 = 600000 ms between runs.
     */
    public static final long INTERVAL = 10 * 60 * 1000L;

    private static final String DELETE_RETURNS = "DELETE FROM T_ISCB_TMP_RETURNS WHERE FID IN (SELECT FID FROM T_ISCB_TMP_MAIN WHERE FCREATETIME < ?)";
    private static final String DELETE_MAIN = "DELETE FROM T_ISCB_TMP_MAIN WHERE FCREATETIME < ?";

    private String dataCenter;

    public ResultCleaner(String dataCenter) {
        this.dataCenter = dataCenter;
    }

    @Override
    public Object execute(Job job) {
        try {
            clean(System.currentTimeMillis() - STALE_AGE);
        } catch (Throwable e) {
            EasContext.getErrLogger().warn("清理数据中心（" + dataCenter + "）的过期结果失败！", e);
        }
        return new Delay(INTERVAL);
    }

    /**
     * Deletes the chunks and main rows created before cutoff; returns the number of chunk rows
     * removed.
     */
    int clean(long cutoff) {
        // The same single timestamp binding serves both statements.
        List<Object> values = Collections.<Object>singletonList(new Timestamp(cutoff));
        List<Integer> types = Collections.singletonList(Types.TIMESTAMP);
        Connection cn = TableUtil.getConnection(dataCenter);
        try {
            // Chunks must go first because their delete finds ids through the main table's
            // creation time; deleting main rows first would leave old chunks that nothing selects
            // any more.
            int count = DbUtil.executeUpdate(cn, DELETE_RETURNS, values, types);
            // This statement's row count is not used, and old main rows with no chunks are removed
            // as well.
            DbUtil.executeUpdate(cn, DELETE_MAIN, values, types);
            return count;
        } finally {
            DbUtil.close(cn, true);
        }
    }
}
