/*
 * Background job, one per data center, that pushes saved event rows through
 * EventBindingUtil.pushAll with a backoff. init submits the job once and sets a shared threshold
 * of 64. Each run counts up a per-handler counter and pushes only when the counter reaches the
 * threshold, which then doubles up to 512. dataArrived resets the threshold to 1 so the next run
 * pushes, and a failure sets it to 512.
 */
package kd.isc.connector.eas.e;

import com.kingdee.bos.Context;
import com.kingdee.bos.service.job.core.Configuration;
import com.kingdee.bos.service.job.core.IJobHandler;
import com.kingdee.bos.service.job.core.Job;
import com.kingdee.bos.service.job.returns.Delay;
import com.kingdee.bos.service.job.util.Ctx;
import com.kingdee.bos.service.job.util.DbConnector;

import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.isc.connector.eas.EasContext;
import kd.isc.connector.eas.TimeWaitUtil;
import kd.isc.connector.eas.notify.NotifyUtil;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.misc.StringUtil;

public class PushDataJobHandler implements IJobHandler {
	private static final long serialVersionUID = 1L;
	private String dataCenter;
	private Context ctx;
	private int interval;

	public PushDataJobHandler(String dataCenter) {
		this.dataCenter = dataCenter;
		this.ctx = Ctx.getShadowContext(dataCenter);
		this.interval = 0;
	}

	public Object execute(Job job) {
		try {
			if (timeout()) {
				Connection cn = DbConnector.getConnection(ctx);
				try {
					EventBindingUtil.pushAll(cn, dataCenter);
				} finally {
					DbUtil.close(cn, false);
				}
			}
		} catch (Throwable t) {
			EasContext.getErrLogger().warn(StringUtil.toString(t));
			// After an error, the threshold jumps straight to its largest value.
			intervals.get(dataCenter).set(512);
		}
		return new Delay(TimeWaitUtil.getDelay());
	}

	private boolean timeout() {
		AtomicInteger top = intervals.get(dataCenter);
		// Example: with a threshold of 64, runs 1 to 63 return false, and run 64 pushes and raises
		// the threshold to 128. After dataArrived sets it to 1, the next run pushes and raises it
		// to 2.
		if (++this.interval < top.get())
			return false;
		this.interval = 0;

		// back off: double the threshold until it reaches 512
		int k = top.get();
		if (k >= 512)
			return true;
		// The loop retries with the fresh value, so a concurrent reset is doubled from its new
		// value rather than overwritten.
		while (!top.compareAndSet(k, k + k)) {
			k = top.get();
		}
		return true;
	}

	static void dataArrived(String dataCenter) {
		loadRightRow(dataCenter);
		if (!Configuration.isEnable())
			NotifyUtil.sendMsg(dataCenter, NotifyUtil.NOTIFY_PUSH_DATA_JOB);
	}

	public static void loadRightRow(String dataCenter) {
		AtomicInteger i = intervals.get(dataCenter);
		if (i == null) {
			init(dataCenter);
			i = intervals.get(dataCenter);
		}
		i.set(1);
	}

	/**
	 * The check-then-put is synchronized, so concurrent first calls submit only one job per data
	 * center.
	 */
	public static synchronized void init(String dataCenter) {
		if (!intervals.containsKey(dataCenter)) {
			intervals.put(dataCenter, new AtomicInteger(64));

			Job job = new Job(null, new PushDataJobHandler(dataCenter), null,
					false);

			NotifyUtil.submitJob(job);
		}
	}

	private static final Map<String, AtomicInteger> intervals = new ReadLockFreeMap<>();
}
