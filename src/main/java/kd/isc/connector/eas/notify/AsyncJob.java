/*
 * Wraps a job as a Runnable so a thread pool can run it. The job is passed to its own handler, and
 * any exception is logged with the job title instead of being rethrown.
 */
package kd.isc.connector.eas.notify;

import com.kingdee.bos.service.job.core.Job;

import kd.isc.connector.eas.EasContext;

public class AsyncJob implements Runnable {
    private Job job;

    public AsyncJob(Job job) {
        this.job = job;
    }

    public void run() {
        try {
            this.job.getHandler().execute(this.job);
        } catch (Exception e) {
            EasContext.getErrLogger().error(job.getTitle() + "执行报错.", e);
        }
    }
}
