// Stand-in for the host server's job manager (scheduler; persistent jobs kept in the data center's T_HOST_JOB until run).
package com.kingdee.bos.service.job.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import com.kingdee.bos.Context;
import com.kingdee.bos.service.job.returns.Delay;

import standin.host.Host;

public final class JobManager {
    private static final Logger LOG = Logger.getLogger(JobManager.class);
    private static final JobManager INSTANCE = new JobManager();
    private final Set<String> known = ConcurrentHashMap.newKeySet();
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4, new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "host-job");
            t.setDaemon(true);
            return t;
        }
    });

    private JobManager() {
    }

    public static JobManager instance() {
        return INSTANCE;
    }

    public void add(Job job) {
        if (job.isPersistent()) {
            store(job);
        }
        schedule(job, 0);
    }

    /** Schedules the stored persistent jobs of a data center that this node has not got yet. */
    void load(String dc) {
        try (Connection cn = open(dc);
                PreparedStatement ps = cn.prepareStatement("select FID, FDATA from T_HOST_JOB order by FCREATETIME");
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String id = rs.getString(1);
                if (!known.contains(id)) {
                    Object[] o = (Object[]) new ObjectInputStream(new ByteArrayInputStream(rs.getBytes(2))).readObject();
                    Job job = new Job((Context) o[0], (String) o[1], (IJobHandler) o[2], o[3], true, false);
                    job.id = id;
                    schedule(job, 0);
                }
            }
        } catch (Exception e) {
            LOG.error("cannot load jobs of " + dc, e);
        }
    }

    private static Connection open(String dc) throws Exception {
        Host.bootstrap(dc);
        return Host.open(dc);
    }

    private void store(Job job) {
        String dc = job.getContext().getAIS();
        try (Connection cn = open(dc);
                PreparedStatement ps = cn.prepareStatement("insert into T_HOST_JOB (FID, FTITLE, FDATA, FCREATETIME) values (?,?,?,?)")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(new Object[] {job.getContext(), job.getTitle(), job.getHandler(), job.getParameters()});
            out.close();
            ps.setString(1, job.id);
            ps.setString(2, job.getTitle());
            ps.setBytes(3, bytes.toByteArray());
            ps.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            ps.executeUpdate();
        } catch (Exception e) {
            throw new IllegalStateException("cannot store job " + job.getTitle() + " in " + dc, e);
        }
    }

    /** Removes a stored job before it runs; false when another node has already taken it. */
    private boolean claim(Job job) {
        try (Connection cn = open(job.getContext().getAIS());
                PreparedStatement ps = cn.prepareStatement("delete from T_HOST_JOB where FID=?")) {
            ps.setString(1, job.id);
            return ps.executeUpdate() == 1;
        } catch (Exception e) {
            LOG.error("cannot claim job " + job.getTitle(), e);
            return false;
        }
    }

    private void schedule(final Job job, long delay) {
        known.add(job.id);
        pool.schedule(new Runnable() {
            public void run() {
                execute(job);
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    private void execute(Job job) {
        Object result = null;
        try {
            if (job.isPersistent() && !job.claimed) {
                if (!claim(job)) {
                    return;
                }
                job.claimed = true;
            }
            result = job.getHandler().execute(job);
        } catch (Throwable e) {
            LOG.error("job " + job.getTitle() + " failed", e);
        } finally {
            if (result instanceof Delay) {
                schedule(job, Math.max(0, ((Delay) result).getDelay()));
            } else {
                known.remove(job.id);
            }
        }
    }
}
