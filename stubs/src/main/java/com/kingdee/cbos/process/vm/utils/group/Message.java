// Stand-in for the host server's cluster message (outgoing: sent to the peers; incoming: given to its service).
package com.kingdee.cbos.process.vm.utils.group;

import java.net.SocketAddress;

public class Message {
    final SocketAddress from;
    final String serverId;
    final String msgId;
    final String text;

    Message(SocketAddress from, String serverId, String msgId, String text) {
        this.from = from;
        this.serverId = serverId;
        this.msgId = msgId;
        this.text = text;
    }

    public void handle() throws Exception {
        if (from == null) {
            MessageServer.broadcast(this);
        } else {
            MessageServer.dispatch(this);
        }
    }

    public String toString() {
        return (from == null ? "out " : "in from " + from + " ") + serverId + " " + msgId + " " + text;
    }
}
