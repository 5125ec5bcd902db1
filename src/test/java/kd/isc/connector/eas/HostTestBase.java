/*
 * Starts one in-process host per JVM for all test classes and provides helpers to reach it.
 * startHost runs once, guarded by url. It picks free HTTP and UDP ports, points the host at a
 * fresh temporary directory through system properties, adds a root log appender that fills LOG,
 * starts a local HTTP callback server that records requests in CALLS, then starts the host and
 * deploys data center demo in PUBLIC mode. Commands go through send, cmd and ok, and database
 * checks go through query on the same data center. The static state is shared across classes and
 * threads, hence the synchronized lists and the volatile flag.
 */
package kd.isc.connector.eas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.BeforeClass;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpServer;

import kd.isc.iscb.util.misc.NetUtil;
import standin.client.CallingService;
import standin.host.Host;
import standin.host.HostMain;

/** One host per JVM (in-process, free ports, fresh data dir), deployed once; a callback server and a log capture. */
public abstract class HostTestBase {
    /**
     * Data center name used in every proxy URL, deploy and database connection.
     */
    static final String DC = "demo";
    /**
     * Every JSON body posted to the callback server, in arrival order. Iterate over it only while
     * holding its lock, as calls does.
     */
    static final List<JSONObject> CALLS = Collections.synchronizedList(new ArrayList<JSONObject>());
    /**
     * One entry per log event, made of the logger name, a space and the rendered message.
     */
    static final List<String> LOG = Collections.synchronizedList(new ArrayList<String>());
    /**
     * When true, the callback server answers success false. It is volatile because the server
     * thread reads it.
     */
    static volatile boolean failCalls;
    /**
     * isc is the host's /isc base URL, url is the proxy URL for DC, and callbackUrl points at the
     * local callback server.
     */
    static String isc, url, callbackUrl;
    /**
     * udp1 is the host's own UDP port, and udp2 is configured as its peer.
     */
    static int udp1, udp2;

    /**
     * synchronized plus the url check let later classes reuse the first host. url is set only
     * after HostMain.start returns, so a failed start is tried again by the next class.
     */
    @BeforeClass
    public static synchronized void startHost() throws Exception {
        if (url != null) {
            return;
        }
        File dir = Files.createTempDirectory("host-test").toFile();
        int http = freePort(), udp = udp1 = freeUdp(), cb = freePort();
        udp2 = freeUdp();
        // These system properties have to be set before HostMain.start reads them.
        System.setProperty("host.http.port", "" + http);
        System.setProperty("host.udp.port", "" + udp);
        System.setProperty("host.udp.peers", "" + udp2);
        System.setProperty("host.data.dir", new File(dir, "data").getPath());
        System.setProperty("EAS_HOME", easHome(new File(dir, "eas1"), udp, http).getPath());
        System.setProperty("calling.keys", new File(dir, "keys.json").getPath());
        // The appender is added before the host starts, so startup log lines are captured too.
        Logger.getRootLogger().addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent e) {
                LOG.add(e.getLoggerName() + " " + e.getRenderedMessage());
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        });
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", cb), 0);
        // Each body is parsed and stored before the reply is chosen, so refused pushes still show
        // up in CALLS.
        server.createContext("/", x -> {
            CALLS.add(JSON.parseObject(new String(NetUtil.readAll(x.getRequestBody()), StandardCharsets.UTF_8)));
            byte[] b = (failCalls ? "{\"success\":false,\"message\":\"refused\"}" : "{\"success\":true,\"data\":true}").getBytes("UTF-8");
            x.sendResponseHeaders(200, b.length);
            try (OutputStream o = x.getResponseBody()) {
                o.write(b);
            }
        });
        server.start();
        // The /callback path is served by the root context.
        callbackUrl = "http://127.0.0.1:" + cb + "/callback";
        HostMain.start();
        isc = "http://127.0.0.1:" + http + "/isc";
        url = isc + "/proxy/" + DC;
        // Deploys once, in the mode the other helpers assume; tests that switch modes set PUBLIC
        // again.
        deploy("PUBLIC");
    }

    /** An EAS_HOME whose domain.xml lists only this node. */
    static File easHome(File home, int udp, int http) throws Exception {
        File f = new File(home, "admin/config/domain.xml");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), ("<domain><clustermanager><eascluster><members><member node=\"127.0.0.1:" + udp
                + "\" appServerHttpPort=\"" + http + "\"/></members></eascluster></clustermanager></domain>").getBytes("UTF-8"));
        return home;
    }

    static void deploy(String mode) throws Exception {
        JSONObject r = CallingService.deploy(url, DC, callbackUrl, mode);
        assertTrue(r.toString(), r.getBooleanValue("success"));
    }

    static List<JSONObject> send(String user, String pwd, String command, String json) throws Exception {
        // OrderedField keeps the keys in the order they were written, for example filter before
        // order_by.
        return CallingService.send(url, DC, user, pwd, command, JSON.parseObject(json, Feature.OrderedField));
    }

    /** The first reply of a command sent as user isc. */
    static JSONObject cmd(String command, String json) throws Exception {
        // Returns only the first of what may be several chunk replies.
        return send("isc", "isc123", command, json).get(0);
    }

    /** The data of a successful reply. */
    static Object ok(String command, String json) throws Exception {
        // Fails the test, reporting the command and the reply, unless success is true.
        JSONObject r = cmd(command, json);
        assertTrue(command + ": " + r, r.getBooleanValue("success"));
        return r.get("data");
    }

    static String encrypt(Object o) {
        // A String is encrypted as it is, and any other object is serialised to JSON first; the
        // library's default key is used.
        return kd.isc.iscb.util.misc.Cipher.encrypt(o instanceof String ? (String) o : JSON.toJSONString(o),
                kd.isc.iscb.util.misc.Cipher.DEFAULT_KEY);
    }

    static List<Map<String, Object>> query(String sql, Object... args) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        // try-with-resources closes both the connection and the statement; arguments are bound in
        // order from index 1.
        try (Connection cn = Host.open(DC); PreparedStatement ps = cn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            // A statement with no result set, such as an update, yields an empty list.
            if (!ps.execute()) {
                return rows;
            }
            ResultSet rs = ps.getResultSet();
            while (rs.next()) {
                // Each row becomes an ordered JSONObject keyed by the lowercased column label, so
                // callers read keys such as fid whatever case the database reports.
                JSONObject row = new JSONObject(true);
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** Polls until the check holds (at most seconds); true when it did. */
    static boolean waitFor(int seconds, Callable<Boolean> check) throws Exception {
        // Runs the check every 200 ms until the deadline, so 20 seconds is about 100 tries. A
        // check that throws ends the wait with that exception.
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(200)) {
            if (Boolean.TRUE.equals(check.call())) {
                return true;
            }
        }
        return false;
    }

    static List<Map<String, Object>> queued(String number) throws Exception {
        // Matches queue rows whose data contains the number wrapped in quotes, so EV-3 does not
        // match EV-30.
        return query("select FID, FSTATE from T_ISCB_CON_EVT_QUE where FDATA like ?", "%\"" + number + "\"%");
    }

    static boolean pushed(String number) {
        // Looks for the quoted number in params.data of each recorded push_event_data call.
        for (JSONObject c : calls("push_event_data")) {
            if (c.getJSONObject("params").getString("data").contains("\"" + number + "\"")) {
                return true;
            }
        }
        return false;
    }

    /** A host user's own save (outside any connector command), through the host's operation endpoint. */
    static void hostSave(String iscUrl, String number) throws Exception {
        // Turns the /isc base into /host/op and passes dc, user isc, entity and method in the
        // query string; the body is the order to save.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(iscUrl.replace("/isc", "/host/op")
            + "?dc=" + DC + "&user=isc&entity=com.demo.app.SaleOrder&method=save").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("{\"number\":\"" + number + "\",\"amount\":2}").getBytes("UTF-8"));
        // For statuses of 400 and above, the error stream is read so the failure body appears in
        // the assertion message.
        String r = new String(NetUtil.readAll(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()), "UTF-8");
        assertEquals(r, 200, c.getResponseCode());
    }

    /** True when the connector's error log (where its demo handlers write) has a line with the text. */
    static boolean logged(String text) {
        // Holds the list's lock while iterating, because the appender adds lines from other
        // threads.
        synchronized (LOG) {
            for (String l : LOG) {
                // Only lines from the logger named in this prefix count.
                if (l.startsWith("com.kingdee.isc.connector.eas.Error ") && l.contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static List<JSONObject> calls(String command) {
        List<JSONObject> l = new ArrayList<JSONObject>();
        // Copies the matches while holding the lock, so the server thread cannot add to the list
        // mid-iteration.
        synchronized (CALLS) {
            for (JSONObject c : CALLS) {
                if (command.equals(c.getString("command"))) {
                    l.add(c);
                }
            }
        }
        return l;
    }

    static int freePort() throws Exception {
        // Port 0 lets the operating system pick a port; the socket is closed before the number is
        // returned.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static int freeUdp() throws Exception {
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        }
    }
}
