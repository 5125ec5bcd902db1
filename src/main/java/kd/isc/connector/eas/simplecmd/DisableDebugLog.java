/*
 * Turns off debug logging on this server. When the all parameter is set, it also submits a job
 * that spreads the same setting, carrying the request's protocol.
 */
package kd.isc.connector.eas.simplecmd;

import com.kingdee.bos.service.job.core.Job;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.isc.connector.eas.LogUtil;
import kd.isc.connector.eas.notify.NotifyUtil;
import kd.isc.iscb.util.dt.D;

public class DisableDebugLog implements SimpleCmd {
    @Override
    public void handle(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        LogUtil.disableDebug();
        boolean allServers = D.x(req.getParameter("all"));

        if (allServers) {
            String url = req.getRequestURL().toString();
            int protoIndex = url.indexOf("://");
            String protocal = url.substring(0, protoIndex);

            Job job = new Job(null, new SpreadDebugSettingJob(protocal, "disableDebugLog"), null, false);

            // submitJob decides, from Configuration and the job's persistence, whether JobManager
            // or the local pool runs it.
            NotifyUtil.submitJob(job);
        }
        res.getOutputStream().write("disableDebug ok".getBytes());
    }
}
