// Stand-in for the host server's cluster message handler interface.
package com.kingdee.cbos.process.vm.utils.group;

import java.net.SocketAddress;

public interface MessageService {
    void handle(SocketAddress host, String serverId, String msgId, String message);
}
