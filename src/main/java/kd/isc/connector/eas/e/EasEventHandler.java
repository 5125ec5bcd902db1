/*
 * Hands an integration event to the EAS background job service. The named IJobHandler class is
 * instantiated and wrapped, together with the request's data, in a Job that runs under a BOS
 * context for proxy_user, and the Job is then submitted through NotifyUtil. A missing handler name
 * raises IscBizException.
 */
package kd.isc.connector.eas.e;

import com.kingdee.bos.Context;
import com.kingdee.bos.service.job.core.IJobHandler;
import com.kingdee.bos.service.job.core.Job;

import java.util.Map;

import kd.isc.connector.eas.Util;
import kd.isc.connector.eas.notify.NotifyUtil;
import kd.isc.iscb.util.connector.server.AbstractCommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.ReflectionUtil;

/**
 * 提交后台任务，作为事件handler
 *
 */
public class EasEventHandler extends AbstractCommandExecutor {

	public String getCommand() {
		return "raise_event";
	}


	@Override
	protected Object exec(ConnectorContext ctx, Map<String, Object> params) {
		String proxy_user = D.s(params.get("proxy_user"));
		Context bos_context = Util.generateBosCtx(ctx, proxy_user);
		String handler_name = D.s(params.get("handler"));
		if (handler_name != null) {
			IJobHandler jobHandler = (IJobHandler) ReflectionUtil.newInstance(handler_name);
			int i = handler_name.lastIndexOf('.');
			// The title carries the handler's simple class name followed by the current millis, so
			// "a.b.Sync" yields "Sync" plus the timestamp. A name with no dot gives i = -1 and
			// keeps the whole name.
			String title = "集成事件:" + handler_name.substring(i+1) + System.currentTimeMillis();
			Job job = new Job(bos_context, title, jobHandler, params.get("data"), true, true);
			NotifyUtil.submitJob(job);
			return true;
		} else {
			throw new IscBizException("后台事务handler类名为空");
		}
	}

}
