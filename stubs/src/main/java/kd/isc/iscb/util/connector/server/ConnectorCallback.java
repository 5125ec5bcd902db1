// Stand-in for the integration utility library: calls from the connector back to the calling service (HTTP POST of JSON).
package kd.isc.iscb.util.connector.server;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.isc.iscb.util.connector.PermissionMode;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

public final class ConnectorCallback {
    private static final Map<String, Map<String, ?>> LOGIN_INFOS = new ConcurrentHashMap<String, Map<String, ?>>();
    private static final Map<String, String> URLS = new ConcurrentHashMap<String, String>();
    private static final Map<String, PermissionMode> MODES = new ConcurrentHashMap<String, PermissionMode>();

    private ConnectorCallback() {
    }

    /** Login info of the calling service for a data center: key, user, user_pwd, accountName, isc_hub. */
    public static void registerLoginInfo(String dc, Map<String, String> loginInfo) {
        if (loginInfo == null) {
            LOGIN_INFOS.remove(dc);
        } else {
            LOGIN_INFOS.put(dc, new LinkedHashMap<String, Object>(loginInfo));
        }
    }

    /** The callback URL and permission mode saved at deploy (null removes them). */
    public static void registerServerInfo(String dc, String ierpServerUrl, PermissionMode mode) {
        if (ierpServerUrl == null) {
            URLS.remove(dc);
        } else {
            URLS.put(dc, ierpServerUrl);
        }
        if (mode == null) {
            MODES.remove(dc);
        } else {
            MODES.put(dc, mode);
        }
    }

    /** Forgets everything registered for the data center (undeploy). */
    public static void unregister(String dc) {
        LOGIN_INFOS.remove(dc);
        URLS.remove(dc);
        MODES.remove(dc);
    }

    public static String getIerpServerURL(String dc) {
        return URLS.get(dc);
    }

    public static PermissionMode getPermissionMode(String dc) {
        return MODES.get(dc);
    }

    /** POSTs {command, params, isc_hub, user, accountName}; answers the "data" of a {"success":true} reply, throws otherwise. */
    public static Object call(String dc, String command, Map<String, Object> params) {
        String url = URLS.get(dc);
        if (url == null) {
            throw new IscBizException("数据中心（" + dc + "）未部署回调地址，无法调用集成服务的命令：" + command);
        }
        Map<String, ?> login = LOGIN_INFOS.get(dc);
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("command", command);
        body.put("params", params);
        body.put("isc_hub", login == null ? null : login.get("isc_hub"));
        body.put("user", login == null ? null : login.get("user"));
        body.put("accountName", login == null ? null : login.get("accountName"));
        String answer = post(url, Json.toString(body));
        Object reply;
        try {
            reply = Json.toObject(answer);
        } catch (RuntimeException e) {
            throw new IscBizException("回调（" + url + "）的应答不是JSON：" + answer, e);
        }
        if (reply instanceof Map && Boolean.TRUE.equals(((Map<?, ?>) reply).get("success"))) {
            return ((Map<?, ?>) reply).get("data");
        }
        Object message = reply instanceof Map ? ((Map<?, ?>) reply).get("message") : null;
        throw new IscBizException("回调（" + url + "）命令" + command + "失败：" + (message != null ? message : answer));
    }

    private static String post(String url, String json) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(60000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            OutputStream out = c.getOutputStream();
            try {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            int code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            String answer = in == null ? "" : new String(NetUtil.readAll(in), StandardCharsets.UTF_8);
            if (code != 200) {
                throw new IscBizException("回调（" + url + "）失败：HTTP " + code + " " + answer);
            }
            return answer;
        } catch (java.io.IOException e) {
            throw new IscBizException("回调（" + url + "）失败：" + e, e);
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }
}
