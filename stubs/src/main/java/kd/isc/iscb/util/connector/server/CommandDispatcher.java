// Stand-in for the integration utility library: runs one command on the calling thread and shapes its reply.
package kd.isc.iscb.util.connector.server;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.i.Hex;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Logger;
import kd.isc.iscb.util.script.misc.log.LoggerFactory;

public final class CommandDispatcher {
    public static final String GET_RESULT = "get_result";
    public static final String UPLOAD_FILE_CHUNK = "upload_file_chunk";

    private static final ThreadLocal<String> CURRENT = new ThreadLocal<String>();
    private static volatile Logger logger;

    private CommandDispatcher() {
    }

    public static void setLogger(Logger l) {
        logger = l;
    }

    /** True on a thread while it runs a dispatched command. */
    public static boolean isRunning() {
        return CURRENT.get() != null;
    }

    static String currentCommand() {
        return CURRENT.get();
    }

    static void error(ConnectorContext ctx, String message, Throwable t) {
        Logger l = logger;
        if (l != null) {
            l.error(message, t);
        } else if (ctx != null) {
            ctx.logger(message, t);
        } else {
            LoggerFactory.get(CommandDispatcher.class.getName()).error(message, t);
        }
    }

    /** Runs params.command and answers {success:true, data, hasMore, id}; failures propagate. */
    public static Map<String, Object> dispatch(ConnectorContext ctx, Map<String, Object> params, Map<String, CommandExecutor> executors) {
        String command = D.s(params.get("command"));
        if (command == null) {
            throw new IscBizException("请求中缺少command参数。");
        }
        String previous = CURRENT.get();
        CURRENT.set(command);
        try {
            if (GET_RESULT.equals(command)) {
                String id = D.s(params.get("id"));
                if (id == null) {
                    throw new IscBizException("get_result缺少id参数。");
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> chunk = (Map<String, Object>) ctx.getResult(id);
                return reply(chunk.get("data"), D.x(chunk.get("hasMore")), D.s(chunk.get("id")));
            }
            if (UPLOAD_FILE_CHUNK.equals(command)) {
                String taskId = D.s(params.get("taskId"));
                if (taskId == null || params.get("seq") == null) {
                    throw new IscBizException("upload_file_chunk缺少taskId或seq参数。");
                }
                String data = D.s(params.get("data"));
                SerializableResultManager.saveChunk(ctx, taskId, command, D.i(params.get("seq")), data == null ? new byte[0] : Hex.decode(data), false);
                return reply(true, false, null);
            }
            CommandExecutor executor = executors.get(command);
            if (executor == null) {
                throw new IscBizException("不支持的命令：" + command);
            }
            ctx.logger(command, null, params);
            FirstChunk returns = new FirstChunk(ctx, command);
            try {
                executor.exec(ctx, params, returns);
            } catch (RuntimeException e) {
                returns.discard();
                throw e;
            }
            return reply(returns.data, returns.hasMore, returns.hasMore ? returns.rest.getId() : null);
        } finally {
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }

    private static Map<String, Object> reply(Object data, boolean hasMore, String id) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("success", true);
        m.put("data", data);
        m.put("hasMore", hasMore);
        m.put("id", id);
        return m;
    }

    /** Keeps the first chunk for the direct reply; later chunks go to the context's stored Returns. */
    private static final class FirstChunk implements Returns {
        private final ConnectorContext ctx;
        private final String command;
        private boolean first = true;
        private Object data;
        private boolean hasMore;
        private SerializableReturns rest;

        FirstChunk(ConnectorContext ctx, String command) {
            this.ctx = ctx;
            this.command = command;
        }

        public void setResult(Object data, boolean hasMore) {
            if (first) {
                first = false;
                this.data = data;
                this.hasMore = hasMore;
                return;
            }
            if (rest == null) {
                Returns r = ctx.createReturns(command);
                rest = r instanceof SerializableReturns ? (SerializableReturns) r : new SerializableReturns(ctx);
            }
            rest.setResult(data, hasMore);
        }

        void discard() {
            if (rest != null) {
                try {
                    ctx.removeResult(rest.getId());
                } catch (RuntimeException e) {
                    error(ctx, "清理结果（" + rest.getId() + "）失败", e);
                }
            }
        }
    }
}
