/*
 * Job that asks each member listed by EASConfig to reset its cached data for one data center,
 * requesting "<protocol>://<member>/isc/reset/<dataCenter>?<queryString>" from each member in
 * turn.
 */
package kd.isc.connector.eas;

import com.kingdee.bos.service.job.core.IJobHandler;
import com.kingdee.bos.service.job.core.Job;

import java.util.List;

import kd.isc.iscb.util.misc.NetUtil;

public class ClearCacheJob implements IJobHandler {
	private static final long serialVersionUID = 1L;

	private String protocal;
	private String dataCenter;
	private String queryString;

	public ClearCacheJob(String protocal, String dataCenter, String queryString) {
		this.protocal = protocal;
		this.dataCenter = dataCenter;
		this.queryString = queryString;
	}

	public Object execute(Job job) {
		List<EASConfig.Member> easMembers = EASConfig.INSTANCE.getEasMembers();
		// A null protocol becomes "http", and the field keeps that value for later runs.
		if (protocal == null) {
			protocal = "http";
		}
		for (int i = 0; i < easMembers.size(); i++) {
			
			String url = null;
			try {
				url = protocal + "://" + easMembers.get(i).getHttpUrl() + "/isc/reset/"
						+ dataCenter + "?" + queryString;

				NetUtil.httpRead(url, "UTF-8", 5000);
			} catch (Throwable e) {
				EasContext.getErrLogger().warn("调用["+url+"]时异常：",e);
			}
		}
		return null;
	}
}
