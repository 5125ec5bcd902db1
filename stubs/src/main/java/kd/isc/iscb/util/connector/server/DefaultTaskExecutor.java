// Stand-in for the integration utility library: the default background executor (daemon thread pool).
package kd.isc.iscb.util.connector.server;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class DefaultTaskExecutor implements TaskExecutor {
    private final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "connector-task");
            t.setDaemon(true);
            return t;
        }
    });

    @Override
    public void execute(Runnable task) {
        pool.execute(task);
    }
}
