/*
 * Runs the jobs that AsyncIscService submits. It unpacks the job's CommandRequest and forwards its
 * command and params to ConnectorCallback together with the AIS value from the job's context.
 */
package kd.isc.connector.eas.util;

import com.kingdee.bos.service.job.core.IJobHandler;
import com.kingdee.bos.service.job.core.Job;
import com.kingdee.bos.service.job.returns.Destroy;

import java.util.Map;

import kd.isc.iscb.util.connector.server.ConnectorCallback;

/**
 * <p>Title: InvokeIscApiJob.java </p>
 * <p>Description: 调用ISC API</p>
 *
 */
public class InvokeIscApiJob implements IJobHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public Object execute(Job job) 
	{
		// The cast throws ClassCastException if the job carries any other type of parameter.
		CommandRequest data = (CommandRequest)job.getParameters();
		String command = data.getCommand();
		Map<String, Object> params = data.getParams();
		ConnectorCallback.call(job.getContext().getAIS(), command, params);
		
		// The callback's return value is dropped, and the Destroy instance is returned instead.
		return Destroy.instance();
	}

}
