// Stand-in for the calling integration service: deploys to the connector, sends it commands and answers its callbacks.
package standin.client;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import kd.isc.iscb.util.dt.i.Hex;
import kd.isc.iscb.util.misc.Cipher;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * Usage (url = connector URL of a data center, e.g. http://127.0.0.1:8090/isc/proxy/demo; a URL ending in /proxy gets /dc appended):
 * deploy url dc | send url dc user password command json | simple iscUrl name query [body] | serve [port].
 * Options (-D): serve.port (9090), permission.mode (PUBLIC), deploy.key (Cipher.DEFAULT_KEY), calling.keys
 * (target/calling-service.json), isc.hub, isc.user, isc.user_pwd, isc.account.
 */
public final class CallingService {
    /** Every callback received by {@link #serve}, in arrival order. */
    public static final List<JSONObject> CALLS = Collections.synchronizedList(new ArrayList<JSONObject>());
    private static final int CHUNK = 64 * 1024;

    private CallingService() {
    }

    public static void main(String[] args) throws Exception {
        switch (args.length == 0 ? "" : args[0]) {
            case "deploy":
                System.out.println(deploy(args[1], args[2]));
                break;
            case "send":
                send(args[1], args[2], args[3], args[4], args[5], JSON.parseObject(args.length > 6 ? args[6] : "{}"));
                break;
            case "simple":
                System.out.println(simple(args[1], args[2], args.length > 3 ? args[3] : "", args.length > 4 ? args[4] : null));
                break;
            case "serve":
                serve(args.length > 1 ? Integer.parseInt(args[1]) : servePort());
                Thread.currentThread().join();
                break;
            default:
                System.err.println("usage: deploy <url> <dc> | send <url> <dc> <user> <password> <command> <json> | "
                        + "simple <iscUrl> <name> <query> [body] | serve [port]");
                System.exit(2);
        }
    }

    public static JSONObject deploy(String url, String dc) throws IOException {
        return deploy(url, dc, "http://127.0.0.1:" + servePort() + "/callback", System.getProperty("permission.mode", "PUBLIC"));
    }

    /** remote_deploy with a new access key; on success the key is remembered for the URL's data center. */
    public static JSONObject deploy(String url, String dc, String callbackUrl, String mode) throws IOException {
        String endpoint = endpoint(url, dc);
        String key = UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> login = new LinkedHashMap<>();
        login.put("key", key);
        login.put("user", System.getProperty("isc.user", "caller"));
        login.put("user_pwd", System.getProperty("isc.user_pwd", "caller"));
        login.put("accountName", System.getProperty("isc.account", "standin"));
        login.put("isc_hub", System.getProperty("isc.hub", "standin-hub"));
        String accessKeyString = Cipher.encrypt(Json.toString(login));
        String deployKey = System.getProperty("deploy.key", Cipher.DEFAULT_KEY);
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("t", System.currentTimeMillis());
        t.put("h", Hash.md5(callbackUrl + accessKeyString));
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("command", "remote_deploy");
        body.put("ierp_server_url", callbackUrl);
        body.put("access_key", Cipher.encrypt(accessKeyString, deployKey));
        body.put("permission_mode", mode);
        JSONObject reply = post(endpoint, "deploy." + Cipher.encrypt(Json.toString(t), deployKey), body);
        if (reply.getBooleanValue("success")) {
            JSONObject keys = keys();
            JSONObject entry = new JSONObject(true);
            entry.put("url", endpoint);
            entry.put("dc", dc);
            entry.put("key", key);
            keys.put(lastSegment(endpoint), entry);
            File f = keyFile();
            if (f.getAbsoluteFile().getParentFile() != null) {
                f.getAbsoluteFile().getParentFile().mkdirs();
            }
            Files.write(f.toPath(), JSON.toJSONString(keys, true).getBytes(StandardCharsets.UTF_8));
        }
        return reply;
    }

    /** One command and its get_result follow-ups; every reply is printed and returned. */
    public static List<JSONObject> send(String url, String dc, String user, String password, String command,
            Map<String, Object> params) throws IOException {
        String endpoint = endpoint(url, dc);
        Map<String, Object> body = new LinkedHashMap<>(params);
        if ("create_attachment".equals(command) && body.get("file") != null) {
            body.put("taskId", upload(endpoint, dc, user, password, new File(String.valueOf(body.remove("file"))), body));
        }
        body.put("command", command);
        List<JSONObject> replies = new ArrayList<>();
        JSONObject reply = post(endpoint, token(endpoint, dc, user, password), body);
        replies.add(reply);
        System.out.println(reply);
        String id = reply.getString("id");
        while (reply.getBooleanValue("success") && reply.getBooleanValue("hasMore")) {
            Map<String, Object> next = new LinkedHashMap<>();
            next.put("command", "get_result");
            next.put("id", id);
            reply = post(endpoint, token(endpoint, dc, user, password), next);
            replies.add(reply);
            System.out.println(reply);
            id = reply.getString("id") == null ? id : reply.getString("id");
        }
        return replies;
    }

    /** Stores the file's bytes as hex chunks under a new taskId; fills fileInfo name/type from the file when absent. */
    private static String upload(String endpoint, String dc, String user, String password, File file, Map<String, Object> body)
            throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        String taskId = UUID.randomUUID().toString();
        for (int seq = 0; seq * CHUNK < data.length; seq++) {
            Map<String, Object> chunk = new LinkedHashMap<>();
            chunk.put("command", "upload_file_chunk");
            chunk.put("taskId", taskId);
            chunk.put("seq", seq);
            chunk.put("data", Hex.encode(Arrays.copyOfRange(data, seq * CHUNK, Math.min(data.length, (seq + 1) * CHUNK))));
            JSONObject reply = post(endpoint, token(endpoint, dc, user, password), chunk);
            System.out.println(reply);
            if (!reply.getBooleanValue("success")) {
                throw new IOException("upload failed: " + reply.getString("message"));
            }
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> info = (Map<String, Object>) body.get("fileInfo");
        if (info == null) {
            body.put("fileInfo", info = new LinkedHashMap<>());
        }
        String name = file.getName();
        if (info.get("name") == null) {
            info.put("name", name);
        }
        if (info.get("type") == null && name.lastIndexOf('.') > 0) {
            info.put("type", name.substring(name.lastIndexOf('.') + 1));
        }
        return taskId;
    }

    /** GET iscUrl/queryEasInfo/name?query, or POST the body encrypted with the deploy key (checkDeployInfo). */
    public static String simple(String iscUrl, String name, String query, String body) throws IOException {
        String url = iscUrl.replaceAll("/+$", "") + "/queryEasInfo/" + name + (query == null || query.isEmpty() ? "" : "?" + query);
        String payload = body == null ? null
                : Json.toString(Cipher.encrypt(body, System.getProperty("deploy.key", Cipher.DEFAULT_KEY)));
        return http(url, payload);
    }

    /** Answers every call with {"success":true,"data":true} and prints its JSON. */
    public static HttpServer serve(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String text = new String(NetUtil.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            System.out.println("callback " + exchange.getRequestURI().getPath() + " " + text);
            Object call = text.isEmpty() ? null : JSON.parse(text);
            if (call instanceof JSONObject) {
                CALLS.add((JSONObject) call);
            }
            byte[] answer = "{\"success\":true,\"data\":true}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("serving callbacks on http://127.0.0.1:" + server.getAddress().getPort() + "/callback");
        return server;
    }

    /** A token with the access key remembered for the URL's data center. */
    public static String token(String endpoint, String dc, String user, String password) throws IOException {
        JSONObject entry = keys().getJSONObject(lastSegment(endpoint));
        if (entry == null) {
            throw new IOException("no access key for " + endpoint + " in " + keyFile() + "; deploy first");
        }
        Map<String, Object> auth = new LinkedHashMap<>();
        auth.put("u", user);
        auth.put("p", password);
        auth.put("t", System.currentTimeMillis());
        auth.put("d", dc);
        return Cipher.encrypt(Json.toString(auth), entry.getString("key"));
    }

    public static JSONObject post(String endpoint, String token, Map<String, Object> body) throws IOException {
        return JSON.parseObject(http(endpoint + "?" + token, Json.toString(body)));
    }

    private static String http(String url, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(300000);
        if (body != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        String text = in == null ? "" : new String(NetUtil.readAll(in), StandardCharsets.UTF_8);
        if (code >= 400) {
            throw new IOException("HTTP " + code + " from " + url.replaceAll("\\?.*", "") + ": " + text);
        }
        return text;
    }

    private static String endpoint(String url, String dc) {
        String u = url.replaceAll("/+$", "");
        return u.endsWith("/proxy") ? u + "/" + dc : u;
    }

    private static String lastSegment(String endpoint) {
        return endpoint.substring(endpoint.lastIndexOf('/') + 1);
    }

    private static int servePort() {
        return Integer.parseInt(System.getProperty("serve.port", "9090"));
    }

    private static File keyFile() {
        return new File(System.getProperty("calling.keys", "target/calling-service.json"));
    }

    private static JSONObject keys() throws IOException {
        File f = keyFile();
        return f.isFile() ? JSON.parseObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : new JSONObject(true);
    }
}
