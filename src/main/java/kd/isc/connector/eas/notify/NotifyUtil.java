/*
 * Sets up cluster messaging once, when the class loads, and routes jobs either to JobManager or to
 * a local pool of ten threads with a 512-slot queue. The static block starts MessageServer and
 * registers one handler per command name. It also starts the MessageCommandThread that actually
 * sends what sendMsg buffers. A notification is therefore not sent at the moment it is requested;
 * it goes out on that thread's next one-second pass.
 */
package kd.isc.connector.eas.notify;

import com.kingdee.bos.service.job.core.Configuration;
import com.kingdee.bos.service.job.core.Job;
import com.kingdee.bos.service.job.core.JobManager;
import com.kingdee.cbos.process.vm.utils.group.Message;
import com.kingdee.cbos.process.vm.utils.group.MessageQueue;
import com.kingdee.cbos.process.vm.utils.group.MessageServer;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.isc.connector.eas.EasContext;
import kd.isc.connector.eas.notify.cmd.IscClearCache;
import kd.isc.connector.eas.notify.cmd.NotifyLoadJob;
import kd.isc.connector.eas.notify.cmd.NotifyPushDataJob;
import kd.isc.connector.eas.notify.cmd.UndeployClearCache;

public class NotifyUtil {
	public final static String NOTIFY_LOAD_JOB = "NOTIFY_LOAD_JOB";
	public final static String NOTIFY_PUSH_DATA_JOB = "NOTIFY_PUSH_DATA_JOB";
	public final static String ISC_CLEAR_CACHE = "ISC_CLEAR_CACHE";
	public final static String UNDEPLOY_CLEAR_CACHE = "UNDEPLOY_CLEAR_CACHE";

	// 处理消息和非持久化作业的线程池
	private final static ThreadPoolExecutor pool = new ThreadPoolExecutor(10, 10, 60L, TimeUnit.SECONDS,
			new ArrayBlockingQueue<Runnable>(512));

	static {
		// A failure in this block is only logged as a warning, so the class still loads. The pool
		// is declared earlier and is already built when this runs.
		try {
			MessageServer.init();

			// When Configuration is disabled, both message queues become MsgQue, so messages
			// enqueued there run on the local pool.
			if (!Configuration.isEnable()) {
				MessageQueue.SENDER.set(new MsgQue());
				MessageQueue.RECEIVER.set(new MsgQue());
			}

			MessageServer.register(NOTIFY_LOAD_JOB, new NotifyLoadJob());
			MessageServer.register(NOTIFY_PUSH_DATA_JOB, new NotifyPushDataJob());
			MessageServer.register(ISC_CLEAR_CACHE, new IscClearCache());
			MessageServer.register(UNDEPLOY_CLEAR_CACHE, new UndeployClearCache());

			new Thread(new MessageCommandThread()).start();
		} catch (Throwable e) {
			EasContext.getErrLogger().warn("初始化message服务异常：", e);
		}
	}

	/**
	 * Hands each message to the shared pool. Once ten threads are busy and 512 tasks wait, the
	 * executor's default policy rejects further tasks with an exception.
	 */
	private static class MsgQue implements MessageQueue {
		@Override
		public void enqueue(final Message message) {
			pool.execute(new Runnable() {
				@Override
				public void run() {
					try {
						message.handle();
					} catch (Exception e) {
						EasContext.getErrLogger().warn("消息处理异常：" + message, e);
					}
				}
			});
		}
	}

	public static void executeJobByThreadPool(Job job) {
		pool.execute(new AsyncJob(job));
	}

	/**
	 * With Configuration enabled, every job goes to JobManager. Otherwise only persistent jobs do,
	 * followed by a NOTIFY_LOAD_JOB notice to the job context's AIS value, and all other jobs run
	 * on the local pool.
	 */
	public static void submitJob(Job job) {
		if (Configuration.isEnable()) {
			// Configuration启用时, 将作业提交给Job Manager
			JobManager.instance().add(job);
		} else {
			// 需要持久化的任务提交给Job Manager, 并通知其他服务器加载
			if (job.isPersistent()) {
				JobManager.instance().add(job);
				// The return keeps a persistent job from also being run on the pool.
				sendMsg(job.getContext().getAIS(), NOTIFY_LOAD_JOB);
				return;
			}

			// 否则将作业提交到线程池处理
			pool.execute(new AsyncJob(job));
		}
	}
	
	/**
	 * Only buffers the pair. MessageCommandThread sends it later, and identical pairs buffered
	 * before then collapse into one.
	 */
	public static void sendMsg(String dataCenter, String cmd){
		CommandSet.INSTANCE.putCommand(dataCenter, cmd);
	}
}
