// Stand-in for the integration utility library: the command servlet (POST <ctx>/proxy/<dc>?<token>, JSON body).
package kd.isc.iscb.util.connector.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.ReflectionUtil;

public class ConnectionProxy extends HttpServlet {
    private static final long serialVersionUID = 1L;

    private static final ThreadLocal<Long> INVOKE_TIME = new ThreadLocal<Long>();
    private static ContextFactory factory;
    private static Map<String, String> config = Collections.emptyMap();
    private static volatile Map<String, CommandExecutor> executors = Collections.emptyMap();

    /** Reads init-params factory (class name) and config (a properties resource of the web app; missing = empty). */
    @Override
    public void init() throws ServletException {
        String factoryName = getInitParameter("factory");
        if (factoryName == null) {
            throw new ServletException("ConnectionProxy needs the init-param 'factory'");
        }
        Map<String, String> cfg = new LinkedHashMap<String, String>();
        String path = getInitParameter("config");
        if (path != null) {
            InputStream in = getServletContext().getResourceAsStream(path);
            if (in != null) {
                try {
                    Properties p = new Properties();
                    p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    for (String k : p.stringPropertyNames()) {
                        cfg.put(k, p.getProperty(k).trim());
                    }
                } catch (IOException e) {
                    throw new ServletException("cannot read " + path, e);
                } finally {
                    try {
                        in.close();
                    } catch (IOException ignore) {
                        // nothing to do
                    }
                }
            }
        }
        synchronized (ConnectionProxy.class) {
            factory = (ContextFactory) ReflectionUtil.newInstance(factoryName);
            config = cfg;
        }
        try {
            innerInit();
        } catch (RuntimeException e) {
            CommandDispatcher.error(null, "连接器初始化失败", e);
        }
    }

    /** Rebuilds the executor map from factory.init(copy of config). */
    public static synchronized void innerInit() {
        if (factory == null) {
            throw new IscBizException("连接器尚未初始化（未配置ContextFactory）。");
        }
        List<CommandExecutor> list = factory.init(new HashMap<String, String>(config));
        Map<String, CommandExecutor> m = new HashMap<String, CommandExecutor>();
        for (CommandExecutor e : list) {
            m.put(e.getCommand(), e);
        }
        executors = m;
    }

    /** Arrival time of the request this thread serves; now outside a request. */
    public static long getInvokeTime() {
        Long t = INVOKE_TIME.get();
        return t == null ? System.currentTimeMillis() : t;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
        INVOKE_TIME.set(System.currentTimeMillis());
        ConnectorContext ctx = null;
        Map<String, Object> reply;
        try {
            String token = req.getQueryString();
            if (D.s(token) == null) {
                throw new IscBizException("请求缺少访问令牌。");
            }
            String body = new String(NetUtil.readAll(req.getInputStream()), StandardCharsets.UTF_8);
            Object parsed = Json.toObject(body);
            if (!(parsed instanceof Map)) {
                throw new IscBizException("请求体必须是JSON对象。");
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> params = (Map<String, Object>) parsed;
            ContextFactory f;
            synchronized (ConnectionProxy.class) {
                f = factory;
            }
            if (f == null) {
                throw new IscBizException("连接器尚未初始化（未配置ContextFactory）。");
            }
            ctx = f.parseURL(req.getRequestURL().toString(), token, params);
            reply = CommandDispatcher.dispatch(ctx, params, executors);
        } catch (Throwable t) {
            reply = failure(ctx, t);
        } finally {
            INVOKE_TIME.remove();
        }
        String text;
        try {
            text = Json.toString(reply);
        } catch (RuntimeException e) {
            text = Json.toString(failure(ctx, e));
        }
        res.setStatus(200);
        res.setContentType("application/json;charset=UTF-8");
        res.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
    }

    /** {success:false, message}: the exception's own message, unchanged. */
    private static Map<String, Object> failure(ConnectorContext ctx, Throwable t) {
        Throwable e = t instanceof Error ? t : D.e(t);
        CommandDispatcher.error(ctx, "命令执行失败：" + e.getMessage(), e);
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("success", false);
        reply.put("message", e.getMessage() != null ? e.getMessage() : e.toString());
        return reply;
    }
}
