// Stand-in for the host server's job (handler, parameters, optional context, persistent flag).
package com.kingdee.bos.service.job.core;

import java.util.UUID;

import com.kingdee.bos.Context;

public class Job {
    private final Context ctx;
    private final String title;
    private final IJobHandler handler;
    private final Object params;
    private final boolean persistent;
    String id = UUID.randomUUID().toString();
    boolean claimed;

    public Job(Context ctx, IJobHandler handler, Object params, boolean persistent) {
        this(ctx, handler == null ? null : handler.getClass().getName(), handler, params, persistent, false);
    }

    public Job(Context ctx, String title, IJobHandler handler, Object params, boolean persistent, boolean flag) {
        this.ctx = ctx;
        this.title = title;
        this.handler = handler;
        this.params = params;
        this.persistent = persistent;
    }

    public Context getContext() {
        return ctx;
    }

    public String getTitle() {
        return title;
    }

    public IJobHandler getHandler() {
        return handler;
    }

    public Object getParameters() {
        return params;
    }

    public boolean isPersistent() {
        return persistent;
    }
}
