// Stand-in for the host server's cluster message server (UDP datagrams on 127.0.0.1 to the peer ports in the settings).
package com.kingdee.cbos.process.vm.utils.group;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import standin.host.Host;

public final class MessageServer {
    private static final Logger LOG = Logger.getLogger(MessageServer.class);
    private static final String SERVER_ID = Host.setting("host.server.id", UUID.randomUUID().toString());
    private static final Map<String, MessageService> SERVICES = new ConcurrentHashMap<String, MessageService>();
    private static DatagramSocket socket;

    private MessageServer() {
    }

    public static synchronized void init() throws Exception {
        if (socket != null) {
            return;
        }
        int port = Integer.parseInt(Host.setting("host.udp.port", "8091"));
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread t = new Thread(new Runnable() {
            public void run() {
                receive();
            }
        }, "host-udp");
        t.setDaemon(true);
        t.start();
        LOG.info("message server " + SERVER_ID + " listening on udp " + port);
    }

    public static void register(String msgId, MessageService service) {
        SERVICES.put(msgId, service);
    }

    public static void send(String msgId, String message) {
        MessageQueue.SENDER.get().enqueue(new Message(null, SERVER_ID, msgId, message));
    }

    public static String getServerId() {
        return SERVER_ID;
    }

    static void broadcast(Message m) throws Exception {
        byte[] data = (m.serverId + "\n" + m.msgId + "\n" + m.text).getBytes(StandardCharsets.UTF_8);
        DatagramSocket out = socket != null ? socket : new DatagramSocket();
        try {
            for (String peer : Host.setting("host.udp.peers", "").split(",")) {
                if (peer.trim().length() > 0) {
                    out.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), Integer.parseInt(peer.trim())));
                }
            }
        } finally {
            if (out != socket) {
                out.close();
            }
        }
    }

    static void dispatch(Message m) {
        MessageService s = SERVICES.get(m.msgId);
        if (s != null) {
            s.handle(m.from, m.serverId, m.msgId, m.text);
        }
    }

    private static void receive() {
        byte[] buf = new byte[65000];
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                String[] parts = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).split("\n", 3);
                if (parts.length == 3) {
                    MessageQueue.RECEIVER.get().enqueue(new Message(p.getSocketAddress(), parts[0], parts[1], parts[2]));
                }
            } catch (Exception e) {
                LOG.warn("udp receive failed", e);
            }
        }
    }
}
