/*
 * A job handler that casts the job's parameters to a map, writes them to the error logger at
 * warning level and returns null.
 */
package kd.isc.connector.eas.e;

import com.kingdee.bos.service.job.core.IJobHandler;
import com.kingdee.bos.service.job.core.Job;

import java.util.Map;

import kd.isc.connector.eas.EasContext;

public class HandlerDemo implements IJobHandler {
	private static final long serialVersionUID = 1L;

	public Object execute(Job job) {
		@SuppressWarnings("unchecked")
		Map<String, Object> data = (Map<String, Object>) job.getParameters();
		EasContext.getErrLogger().warn(data);
		return null;
	}
}
