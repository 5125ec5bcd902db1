/*
 * Tests the plain HTTP commands under /isc/queryEasInfo and /isc/reset, which answer with text
 * rather than JSON replies, and the login rules of the proxy endpoint. simple and get build their
 * URLs from isc. The login test sends requests as the users isc, sha and sm3, whose passwords are
 * the user name followed by 123. It also builds raw auth tokens with the key the host wrote to the
 * calling.keys file.
 */
package kd.isc.connector.eas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.isc.iscb.util.misc.Cipher;
import kd.isc.iscb.util.misc.NetUtil;
import standin.client.CallingService;

/** Simple commands at /isc/queryEasInfo, /isc/reset, and the login rules. */
public class SimpleCmdsLoginTest extends HostTestBase {

    /**
     * Passes the query string as it is and sends no body.
     */
    static String simple(String name, String query) throws IOException {
        return CallingService.simple(isc, name, query, null);
    }

    static String get(String path) throws IOException {
        // Plain GET of a path under isc, read as UTF-8.
        return new String(NetUtil.readAll(new java.net.URL(isc + path).openStream()), "UTF-8");
    }

    @Test
    public void networkChecks() throws Exception {
        assertTrue(simple("ping", "ip=127.0.0.1").contains("ms"));
        // Takes the host's own HTTP port out of isc, so telnet to it succeeds while a freshly
        // released port fails.
        String port = isc.replaceAll(".*:(\\d+)/isc", "$1");
        assertTrue(simple("telnet", "ip=127.0.0.1&port=" + port).startsWith("telnet成功"));
        assertTrue(simple("telnet", "ip=127.0.0.1&port=" + freePort()).startsWith("telnet失败"));
        // curl fetches the host's own data-center list, which must include demo.
        assertTrue(simple("curl", "url=" + isc + "/queryEasInfo/getDataCenterList").contains("\"demo\""));
    }

    @Test
    public void hostAndDeployInfo() throws Exception {
        assertTrue(JSON.parseArray(simple("getDataCenterList", "")).contains(DC));
        // demo_q must not be listed.
        assertFalse(JSON.parseArray(simple("getDataCenterList", "")).contains("demo_q"));
        // The reply is encrypted; once decrypted, it names MD5 for DC.
        assertEquals("MD5", Cipher.decrypt(simple("getPwdEncrytAlgorithm", "dc=" + DC)));
        // checkDeployInfo body, where %s is the host user's password. isc123 passes, and bad fails
        // with a message about that password.
        String info = "{\"isc_hub\":\"standin-hub\",\"user\":\"caller\",\"user_pwd\":\"caller\",\"easUser\":\"isc\",\"easUserPassword\":\"%s\"}";
        assertTrue(CallingService.simple(isc, "checkDeployInfo", "dataCenter=" + DC, String.format(info, "isc123")).contains("检查通过"));
        assertTrue(CallingService.simple(isc, "checkDeployInfo", "dataCenter=" + DC, String.format(info, "bad")).contains("EAS登录用户密码"));
    }

    @Test
    public void debugLogAndDelaySwitches() throws Exception {
        // Both switches are global to the host, so the finally block restores the default delay.
        try {
            assertEquals("enableDebug ok", simple("enableDebugLog", ""));
            LogUtil.debugLog("probe-on");
            assertEquals("disableDebug ok", simple("disableDebugLog", ""));
            LogUtil.debugLog("probe-off");
            // Only the message logged while debug was on reaches LOG.
            assertTrue(LOG.toString().contains("probe-on"));
            assertFalse(LOG.toString().contains("probe-off"));
            assertEquals("setDelay ok", simple("setDelay", "delay=1234"));
            assertEquals(1234, TimeWaitUtil.getDelay());
        } finally {
            TimeWaitUtil.setDelay(TimeWaitUtil.DEFAULT_DELAY);
        }
    }

    @Test
    public void unknownSimpleCommandOrDataCenterIs404() throws Exception {
        // An unknown command name and an unknown data center must each throw an IOException whose
        // message mentions 404.
        String[][] calls = {{"nothing", ""}, {"checkDeployInfo", "dataCenter=nowhere"}};
        for (String[] c : calls) {
            try {
                CallingService.simple(isc, c[0], c[1], "{}");
                fail(c[0]);
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("404"));
            }
        }
    }

    @Test
    public void resetNeedsAValidToken() throws Exception {
        // A valid token resets and answers OK. No token, or a token made with a wrong password,
        // answers NOP.
        assertEquals("OK", get("/reset/" + DC + "?" + CallingService.token(url, DC, "isc", "isc123")));
        assertEquals("NOP", get("/reset/" + DC));
        assertEquals("NOP", get("/reset/" + DC + "?" + CallingService.token(url, DC, "isc", "wrong")));
    }

    @Test
    public void loginChecksEachPasswordAlgorithmAndTheTokenAge() throws Exception {
        // The three users' passwords are stored with different algorithms, and each logs in with
        // its correct password; administrator with a null password also succeeds.
        for (String u : new String[] {"isc", "sha", "sm3"}) {
            JSONObject r = send(u, u + "123", "get_enums", "{}").get(0);
            assertTrue(u + ": " + r, r.getBooleanValue("success"));
        }
        assertTrue(send("administrator", null, "get_enums", "{}").get(0).getBooleanValue("success"));
        // A wrong password fails with a message ending in that user's algorithm, as paired in each
        // row.
        String[][] wrong = {{"isc", "MD5"}, {"sha", "SHA-256"}, {"sm3", "SM3"}};
        for (String[] w : wrong) {
            JSONObject r = send(w[0], "nope", "get_enums", "{}").get(0);
            assertFalse(r.getBooleanValue("success"));
            assertTrue(r.getString("message"), r.getString("message").endsWith("所用加密算法为：" + w[1]));
        }
        // Reads DC's key from the keys file written when the host was deployed.
        String key = JSON.parseObject(new String(Files.readAllBytes(new File(System.getProperty("calling.keys")).toPath()), "UTF-8"))
            .getJSONObject(DC).getString("key");
        // Auth fields are user u, password p, timestamp t and data center d; LinkedHashMap keeps
        // that order in the JSON.
        Map<String, Object> auth = new LinkedHashMap<String, Object>();
        auth.put("u", "isc");
        auth.put("p", "isc123");
        // A timestamp 6 minutes old makes the token too old, which the check detects by a fixed
        // text in the message.
        auth.put("t", System.currentTimeMillis() - 6 * 60 * 1000);
        auth.put("d", DC);
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("command", "get_enums");
        JSONObject old = CallingService.post(url, Cipher.encrypt(JSON.toJSONString(auth), key), body);
        assertFalse(old.toString(), old.getBooleanValue("success"));
        assertTrue(old.getString("message").contains("毫秒"));
        // The same token encrypted with a changed key is rejected with a password error instead of
        // an age error.
        JSONObject wrongKey = CallingService.post(url, Cipher.encrypt(JSON.toJSONString(auth), key + "x"), body);
        assertTrue(wrongKey.getString("message"), wrongKey.getString("message").startsWith("密码错误"));
    }
}
