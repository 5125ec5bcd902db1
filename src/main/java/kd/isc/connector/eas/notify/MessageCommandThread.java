/*
 * Runs an endless loop that drains CommandSet about once a second and sends each entry through
 * MessageServer. Identical notifications queued within one pass go out once.
 */
package kd.isc.connector.eas.notify;

import com.kingdee.cbos.process.vm.utils.group.MessageServer;

import java.util.Set;

import kd.isc.connector.eas.EasContext;

public class MessageCommandThread implements Runnable {


    @Override
    public void run() {
        while (true) {
            try {
                Set<String> commands = CommandSet.INSTANCE.takeCommands();

                for (String cmd : commands) {
                    // split[0] is the data center and split[1] the command, the order putCommand
                    // joins them in. send receives the command first.
                    String[] split = cmd.split(CommandSet.TAG);
                    MessageServer.send(split[1], split[0]);
                }
                Thread.sleep(1000);
            } catch (Throwable e) {
                EasContext.getErrLogger().error("UDP消息处理异常：", e);
            }
        }
    }
}
