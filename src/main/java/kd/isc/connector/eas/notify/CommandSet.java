/*
 * Holds one process-wide buffer of pending notifications. Each entry is a data center and a
 * command joined by TAG, and the set drops duplicates until a consumer drains it.
 */
package kd.isc.connector.eas.notify;

import java.util.HashSet;
import java.util.Set;

public class CommandSet {
    public static final CommandSet INSTANCE = new CommandSet();
    private Set<String> commands = new HashSet<>();

    private CommandSet() {

    }

    public synchronized void putCommand(String dc, String cmd) {
        commands.add(dc + TAG + cmd);
    }

    public synchronized Set<String> takeCommands() {
        // Swapping in a fresh set under the lock gives the caller sole use of the old set. Later
        // putCommand calls can no longer change it.
        Set<String> current = commands;
        commands = new HashSet<>();
        return current;
    }

    public static final String TAG = ";;";
}
