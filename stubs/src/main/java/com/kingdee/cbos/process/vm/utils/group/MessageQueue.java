// Stand-in for the host server's cluster message queues (SENDER: outgoing, RECEIVER: incoming; default handles at once).
package com.kingdee.cbos.process.vm.utils.group;

import java.util.concurrent.atomic.AtomicReference;

public interface MessageQueue {
    AtomicReference<MessageQueue> SENDER = new AtomicReference<MessageQueue>(new Direct());
    AtomicReference<MessageQueue> RECEIVER = new AtomicReference<MessageQueue>(new Direct());

    void enqueue(Message message);

    final class Direct implements MessageQueue {
        public void enqueue(Message message) {
            try {
                message.handle();
            } catch (Exception e) {
                org.apache.log4j.Logger.getLogger(MessageQueue.class).warn("message failed: " + message, e);
            }
        }
    }
}
