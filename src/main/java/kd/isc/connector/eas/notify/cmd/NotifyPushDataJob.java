/*
 * Handles a message from another server by passing its text to PushDataJobHandler.loadRightRow.
 * Messages carrying this server's own id are ignored.
 */
package kd.isc.connector.eas.notify.cmd;

import com.kingdee.cbos.process.vm.utils.group.MessageService;

import java.net.SocketAddress;

import kd.isc.connector.eas.e.PushDataJobHandler;

public class NotifyPushDataJob implements MessageService {
    @Override
    public void handle(SocketAddress host, String serverId, String msgId, String message) {
        if (!Util.isFromOtherServer(serverId)) {
            return;
        }

        PushDataJobHandler.loadRightRow(message);
    }
}
