/*
 * Turns requests for ISC into background jobs. Each public method packs its arguments into a
 * CommandRequest named after an ISC service and passes it to buildScheduleJob. That method submits
 * a Job whose handler, InvokeIscApiJob, later makes the call with the job's context. Callers
 * return at once and never see ISC's result.
 */
package kd.isc.connector.eas.util;

import com.kingdee.bos.Context;
import com.kingdee.bos.service.job.core.Job;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.connector.eas.notify.NotifyUtil;

/**
 * 异步闭环到ISC
 * 
 *
 */
public class AsyncIscService 
{
	/**
	 * 异步闭环搬运
	 * 
	 * @param ctx
	 * @param trigger
	 * @param data
	 */
	public static void createDataCopyExecution(Context ctx, String trigger, List<Map<String, Object>> data){
		// The data rows are stored as given under the "data" key, so the job later reads this same
		// list.
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("trigger", trigger);
		parameters.put("data", data);
		CommandRequest req = new CommandRequest("CreateDataCopyExecutionService", parameters);
		// The title joins the trigger and the current milliseconds: trigger T1 at 1234 gives
		// "InvokeIscApiJob-createDataCopyExecution[T1]1234".
		String title = new StringBuilder("InvokeIscApiJob-createDataCopyExecution[").append(trigger).append("]")
				.append(System.currentTimeMillis()).toString();
		buildScheduleJob(ctx, req, title);
	}
	
	/**
	 * 异步闭环触发器
	 * 
	 * @param ctx
	 * @param trigger
	 * @param param
	 */
	public static void startTrigger(Context ctx, String trigger, Map<String, Object> param){
		Map<String, Object> parameters = new HashMap<>();
		// StartTriggerService expects the keys "trigger_number" and "params", not the "trigger"
		// and "data" used for copying.
		parameters.put("trigger_number", trigger);
		parameters.put("params", param);
		CommandRequest req = new CommandRequest("StartTriggerService", parameters);
		String title = new StringBuilder("InvokeIscApiJob-startTrigger[").append(trigger).append("]")
				.append(System.currentTimeMillis()).toString();
		buildScheduleJob(ctx, req, title);
	}

	private static void buildScheduleJob(Context ctx, CommandRequest req, String title) 
	{
		// ctx goes into the Job because InvokeIscApiJob reads the AIS value from job.getContext()
		// when the job runs.
		Job job = new Job(ctx, title, new InvokeIscApiJob(), req, true, true);
		NotifyUtil.submitJob(job);
	}
}
