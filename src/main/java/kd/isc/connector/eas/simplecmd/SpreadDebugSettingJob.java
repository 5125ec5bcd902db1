package kd.isc.connector.eas.simplecmd;

import com.kingdee.bos.service.job.core.IJobHandler;
import com.kingdee.bos.service.job.core.Job;

import java.util.List;

import kd.isc.connector.eas.EASConfig;
import kd.isc.connector.eas.EasContext;
import kd.isc.iscb.util.misc.NetUtil;

public class SpreadDebugSettingJob implements IJobHandler {

	private static final long serialVersionUID = 1L;
	
	private String command;
	private String protocal;
	
	public SpreadDebugSettingJob(String protocal, String command) {
		this.protocal = protocal;
		this.command = command;
	}

	public Object execute(Job job) {
		List<EASConfig.Member> easMembers = EASConfig.INSTANCE.getEasMembers();
		for (int i = 0; i < easMembers.size(); i++) {
			// url is declared outside the try so the catch can log it; it stays null if building
			// it throws.
			String url = null;
			try {
				url = new StringBuilder(String.valueOf(protocal)).append("://")
						.append(easMembers.get(i).getHttpUrl())
						.append("/isc/queryEasInfo/").append(command)
						.toString();
				// The response body is ignored, because only the side effect on the remote server
				// matters.
				NetUtil.httpRead(url, "UTF-8", 5000);
			} catch (Throwable e) {
				EasContext.getErrLogger().warn(new StringBuilder("调用[")
						.append(url).append("]时异常：").toString(), e);
			}
		}
		return null;
	}

}
