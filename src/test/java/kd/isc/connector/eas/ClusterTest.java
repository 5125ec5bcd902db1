/*
 * Starts a second host node in its own JVM with jobs disabled, then checks cluster behaviour from
 * node 1. The checks cover a deploy reaching node 2, an event saved on node 2 being pushed by node
 * 1, a persistent job raised on node 2 being announced, an undeploy propagating, and deploy rate
 * limiting. spy wraps a message handler so a test can see which data centers the messages named.
 * Methods run in name order, a to e.
 */
package kd.isc.connector.eas;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.kingdee.cbos.process.vm.utils.group.MessageServer;
import com.kingdee.cbos.process.vm.utils.group.MessageService;

import kd.isc.connector.eas.notify.cmd.NotifyLoadJob;
import kd.isc.connector.eas.notify.cmd.NotifyPushDataJob;
import standin.client.CallingService;

/** A second host node (own JVM, same data dir, job config off so it sends the NOTIFY_* messages). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClusterTest extends HostTestBase {
    static Process node2;
    static File log2;
    static String isc2, url2;

    @BeforeClass
    public static void startSecondNode() throws Exception {
        // Node 2 gets a free HTTP port of its own; it listens on udp2 and lists udp1 as its only
        // peer.
        int http2 = freePort();
        File dir = Files.createTempDirectory("node2").toFile();
        log2 = new File(dir, "node2.log");
        List<String> cmd = new ArrayList<String>();
        // Node 2 runs on the same Java installation and class path as the test, so it loads the
        // same classes.
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        String[][] props = {{"host.http.port", "" + http2}, {"host.udp.port", "" + udp2}, {"host.udp.peers", "" + udp1},
            {"host.data.dir", System.getProperty("host.data.dir")}, {"host.job.enable", "false"},
            {"EAS_HOME", easHome(dir, udp2, http2).getPath()}};
        for (String[] p : props) {
            cmd.add("-D" + p[0] + "=" + p[1]);
        }
        cmd.add("standin.host.HostMain");
        // Standard output and error both go to node2.log, which test c searches for error lines.
        node2 = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log2).start();
        isc2 = "http://127.0.0.1:" + http2 + "/isc";
        url2 = isc2 + "/proxy/" + DC;
        // Node 2 counts as up once getDataCenterList over its HTTP port lists DC; exceptions while
        // it starts read as not yet up.
        assertTrue("node 2 up", waitFor(90, () -> {
            try {
                return CallingService.simple(isc2, "getDataCenterList", "", null).contains(DC);
            } catch (Exception e) {
                return false;
            }
        }));
    }

    @AfterClass
    public static void stopSecondNode() throws Exception {
        if (node2 != null) {
            // destroy asks the process to stop; if it has not exited after 10 seconds it is killed
            // forcibly.
            node2.destroy();
            if (!node2.waitFor(10, java.util.concurrent.TimeUnit.SECONDS)) {
                node2.destroyForcibly();
            }
        }
    }

    static JSONObject onNode2(String command, String json) throws Exception {
        return CallingService.send(url2, DC, "isc", "isc123", command, JSON.parseObject(json)).get(0);
    }

    /** Records the data centers named by the message on this node, then lets the connector's own handler run. */
    static List<String> spy(String msgId, MessageService real) {
        List<String> got = Collections.synchronizedList(new ArrayList<String>());
        // Registering puts this recorder in place of the handler for msgId, so callers register
        // the real handler again in a finally block.
        MessageServer.register(msgId, (host, serverId, id, message) -> {
            got.add(message);
            real.handle(host, serverId, id, message);
        });
        return got;
    }

    @Test
    public void a_resetReachesTheOtherNode() throws Exception {
        deploy("PUBLIC");
        // get_enums must start succeeding on node 2 after the deploy sent to node 1.
        assertTrue(waitFor(15, () -> onNode2("get_enums", "{}").getBooleanValue("success")));
    }

    @Test
    public void b_eventSavedOnTheOtherNodeIsPushed() throws Exception {
        // bind is left unclosed, so attach_events appends events and requires while detach_events
        // only closes the brace.
        String bind = "{\"isc_hub\":\"standin-hub\",\"trigger_type\":\"DataCopyTrigger\",\"trigger_id\":21,\"entity\":\"com.demo.app.SaleOrder\"";
        ok("attach_events", bind + ",\"events\":[\"save\"],\"requires\":{\"number\":1}}");
        List<String> got = spy("NOTIFY_PUSH_DATA_JOB", new NotifyPushDataJob());
        try {
            // hostSave is repeated inside the poll until node 2 has queued the CL-1 event.
            assertTrue("queued on node 2", waitFor(15, () -> {
                hostSave(isc2, "CL-1");
                return queued("CL-1").size() > 0;
            }));
            // Node 1 must receive a push message naming DC, and the CL-1 event must end up pushed.
            assertTrue("pushed by node 1", waitFor(15, () -> got.contains(DC) && pushed("CL-1")));
        } finally {
            MessageServer.register("NOTIFY_PUSH_DATA_JOB", new NotifyPushDataJob());
            ok("detach_events", bind + "}");
        }
    }

    @Test
    public void c_persistentJobOnTheOtherNodeIsAnnounced() throws Exception {
        List<String> got = spy("NOTIFY_LOAD_JOB", new NotifyLoadJob());
        try {
            // raise_event on node 2 creates a job for HandlerDemo, and node 1 must receive
            // NOTIFY_LOAD_JOB for DC.
            assertTrue(onNode2("raise_event", "{\"handler\":\"kd.isc.connector.eas.e.HandlerDemo\",\"data\":{\"ev\":\"cluster-1\"}}")
                .getBooleanValue("success"));
            assertTrue(waitFor(10, () -> got.contains(DC)));
            // The check accepts cluster-1 in node 1's log or in an Error line of node 2's output;
            // (?s) lets the pattern span line breaks.
            assertTrue(waitFor(10, () -> logged("cluster-1")
                || new String(Files.readAllBytes(log2.toPath()), "UTF-8").matches("(?s).* Error - [^\\n]*cluster-1.*")));
        } finally {
            MessageServer.register("NOTIFY_LOAD_JOB", new NotifyLoadJob());
        }
    }

    @Test
    public void d_undeployReachesTheOtherNode() throws Exception {
        try {
            // The undeploy payload is encrypted; the finally block deploys PUBLIC again so the
            // next test finds a deployed node.
            ok("remote_undeploy", "{\"isc_hub\":\"standin-hub\",\"data\":\"" + encrypt("{}") + "\"}");
            // String.valueOf turns a missing message into "null" rather than failing on contains.
            assertTrue(waitFor(15, () -> String.valueOf(onNode2("get_enums", "{}").getString("message")).contains("未部署")));
        } finally {
            deploy("PUBLIC");
        }
    }

    @Test
    public void e_deployAboveTheRateLimitIsRefused() throws Exception {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("command", "remote_deploy");
        String first = null, last = null;
        // Sends 121 posts in a row (i = 0 to 120) to node 2; the first must not be refused, and
        // the last must report too-frequent deploys.
        for (int i = 0; i <= 120; i++) {
            last = CallingService.post(url2, "deploy.x" + i, body).getString("message");
            first = first == null ? last : first;
        }
        assertFalse(first, first.contains("频繁"));
        assertTrue(last, last.contains("部署次数太频繁"));
    }
}
