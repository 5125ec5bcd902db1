/*
 * Checks error replies and the deploy counter: an unknown command is named in its refusal, a
 * business error text reaches the caller as it is, and Counter stops counting increments once they
 * leave its time window.
 */
package kd.isc.connector.eas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.isc.iscb.util.data.Counter;

/** Error replies the jobs rest on (the denied entity is in DeployEventsTest, the deploy rate limit in ClusterTest). */
public class ErrorPathsTest extends HostTestBase {

    @Test
    public void unknownCommandIsRefusedByName() throws Exception {
        // The refusal message must contain the unknown command's name.
        JSONObject r = cmd("no_such_command", "{}");
        assertFalse(r.getBooleanValue("success"));
        assertTrue(r.getString("message"), r.getString("message").contains("no_such_command"));
    }

    @Test
    public void aBusinessErrorReachesTheCallerUnchanged() throws Exception {
        // An empty judgeFields list makes the save fail. The message is compared exactly, to show
        // it is passed through without wrapping.
        JSONObject r = cmd("do_biz_action", "{\"entity\":\"com.demo.app.SaleOrder\",\"data\":{},\"judgeFields\":{\"$\":[]},\"actions\":[\"_SAVE\"]}");
        assertEquals("单据没有配置候选键", r.getString("message"));
    }

    @Test
    public void deployCounterCountsOverItsWindowOnly() {
        final long[] now = {0};
        // now() is overridden to read the array, so the test drives the clock and crosses the
        // window without waiting.
        Counter c = new Counter(12 * 60 * 1000, 120) {
            protected long now() {
                return now[0];
            }
        };
        c.inc(100);
        // At 23 hours both increments still count, giving 121. At exactly 24 hours the first 100
        // have aged out, leaving 21.
        now[0] = 23 * 60 * 60 * 1000L;
        c.inc(21);
        assertEquals(121, c.get());
        now[0] = 24 * 60 * 60 * 1000L;
        assertEquals(21, c.get());
    }
}
