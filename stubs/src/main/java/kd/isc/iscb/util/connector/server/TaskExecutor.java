// Stand-in for the integration utility library: a pluggable executor for background tasks.
package kd.isc.iscb.util.connector.server;

import kd.isc.iscb.util.misc.Ref;

public interface TaskExecutor {
    Ref<TaskExecutor> INSTANCE = new Ref<TaskExecutor>();

    void execute(Runnable task);
}
