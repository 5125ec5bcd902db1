/*
 * On a message from another server, removes the access keys and the permissions for the value
 * carried in the message text. ACL handles the keys and IscHubConfigUtil the permissions; this
 * server's own messages are ignored.
 */
package kd.isc.connector.eas.notify.cmd;

import com.kingdee.cbos.process.vm.utils.group.MessageService;

import java.net.SocketAddress;

import kd.isc.connector.eas.ACL;
import kd.isc.iscb.util.connector.IscHubConfigUtil;

public class UndeployClearCache implements MessageService {
	@Override
	public void handle(SocketAddress host, String serverId, String msgId, String message) {
		if (!Util.isFromOtherServer(serverId)) {
            return;
        }

		ACL.removeAccessKeys(message);
		IscHubConfigUtil.removePermissions(message);
	}
}
