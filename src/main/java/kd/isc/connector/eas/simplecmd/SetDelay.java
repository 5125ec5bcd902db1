/*
 * Stores the delay query value through TimeWaitUtil on this server. When the all parameter is set,
 * it also submits a SpreadDebugSettingJob that sends the same setDelay command to every configured
 * EAS member. The reply "setDelay ok" is written straight after submitting, without waiting for
 * that job to finish.
 */
package kd.isc.connector.eas.simplecmd;

import com.kingdee.bos.service.job.core.Job;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.isc.connector.eas.TimeWaitUtil;
import kd.isc.connector.eas.notify.NotifyUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 设置延时等待时间
 * 
 * 示例：/setDelay?delay=1000&all=true
 *
 */
public class SetDelay implements SimpleCmd {

	public void handle(HttpServletRequest req,
			HttpServletResponse res) throws ServletException, IOException {		
		int delay = D.i(req.getParameter("delay"));
		TimeWaitUtil.setDelay(delay);
		boolean allServers = D.x(req.getParameter("all"));
		if (allServers) {
			String url = req.getRequestURL().toString();
			int protoIndex = url.indexOf("://");
			String protocal = url.substring(0, protoIndex);
			Job job = new Job(null, new SpreadDebugSettingJob(protocal, 
					new StringBuilder("setDelay?delay=").append(delay).toString()), null, false);
			NotifyUtil.submitJob(job);
		}		
		res.getOutputStream().write("setDelay ok".getBytes());
	}

}
