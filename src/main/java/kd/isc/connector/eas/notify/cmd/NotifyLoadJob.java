/*
 * Handles NOTIFY_LOAD_JOB from other servers by building a shadow context from the message text
 * and telling JobLoader a new job was enqueued. A notice from this server is skipped, since its
 * submitJob already gave the job to JobManager.
 */
package kd.isc.connector.eas.notify.cmd;

import com.kingdee.bos.service.job.core.JobLoader;
import com.kingdee.bos.service.job.util.Ctx;
import com.kingdee.cbos.process.vm.utils.group.MessageService;

import java.net.SocketAddress;

public class NotifyLoadJob implements MessageService {

	@Override
	public void handle(SocketAddress host, String serverId, String msgId, String message) {
		if (!Util.isFromOtherServer(serverId)) {
            return;
        }

        JobLoader.newJobEnqueued(Ctx.newShadowContext(message));
	}

}
