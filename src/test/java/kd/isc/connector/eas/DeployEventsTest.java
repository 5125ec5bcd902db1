/*
 * Covers deploy modes and permission pushing, environment initialisation, event binding and
 * pushing to the callback server, named handlers, and undeploy, all on the shared host. Tests that
 * change the deploy mode restore PUBLIC in a finally block, because the other tests on the same
 * host assume PUBLIC access. The event test depends on the callback server from HostTestBase:
 * CALLS records each push, and failCalls makes the server answer with a failure.
 */
package kd.isc.connector.eas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.client.CallingService;

/** remote_deploy modes, push_permission, init_env, check_init_state, events (attach, capture, push, repush, detach), handlers, remote_undeploy. */
public class DeployEventsTest extends HostTestBase {
    /**
     * Save template for a sale order; %s is the order number, and the save is judged on number.
     */
    static final String SAVE = "{\"entity\":\"com.demo.app.SaleOrder\",\"data\":{\"number\":\"%s\",\"amount\":1},"
        + "\"judgeFields\":{\"$\":[\"number\"]},\"actions\":[\"_SAVE\"]}";

    @Test
    public void permissionModesDecideWhatTheCallerReaches() throws Exception {
        try {
            // DENY_ALL lists no entities and rejects a retrieve with a message that names the
            // entity.
            deploy("DENY_ALL");
            assertEquals(0, ((JSONArray) ok("get_entities", "{}")).size());
            JSONObject denied = cmd("retrieve_data", "{\"entity\":\"com.demo.app.SaleOrder\",\"filter\":[],\"order_by\":[],\"requires\":{}}");
            assertFalse(denied.getBooleanValue("success"));
            assertTrue(denied.getString("message"), denied.getString("message").contains("com.demo.app.SaleOrder"));

            // CONTROLLED grants only what push_permission sends. A READ grant on SaleOrder makes
            // it listed, but a save is still refused.
            deploy("CONTROLLED");
            ok("push_permission", "{\"data\":\"" + encrypt("{\"com.demo.app.SaleOrder\":\"READ\"}") + "\"}");
            assertEquals(JSON.parseArray("[\"com.demo.app.SaleOrder\"]"), ok("get_entities", "{}"));
            assertFalse(cmd("do_biz_action", String.format(SAVE, "PM-1")).getBooleanValue("success"));
        } finally {
            deploy("PUBLIC");
        }
        // Back in PUBLIC mode, the same save succeeds.
        assertTrue(cmd("do_biz_action", String.format(SAVE, "PM-1")).getBooleanValue("success"));
    }

    @Test
    public void initEnvBringsPermitsAndBindingsToTheCheckedState() throws Exception {
        // Encrypted payload that grants all rights on Delivery and binds a save trigger with id 7.
        // requires is a JSON string nested inside JSON, which is why its quotes are escaped.
        String data = "{\"encryptData\":\"" + encrypt("{\"authority\":{\"com.demo.app.Delivery\":\"*\"},\"binding\":{\"iscHub\":\"standin-hub\","
            + "\"triggers\":[{\"triggerId\":7,\"entity\":\"com.demo.app.Delivery\",\"triggerType\":\"DataCopyTrigger\",\"events\":\"save\","
            + "\"requires\":\"{\\\"number\\\":1}\"}]}}") + "\"}";
        // Before init the binding reports NEED_INIT, after init_env both parts report
        // INIT_COMPLETE, and a recheck with the same payload reports NEED_NOT_INIT.
        assertEquals("NEED_INIT", JSON.parseObject((String) ok("check_init_state", data)).getJSONObject("binding").getString("status"));
        JSONObject init = JSON.parseObject((String) ok("init_env", data));
        assertEquals("INIT_COMPLETE", init.getJSONObject("authority").getString("status"));
        assertEquals("INIT_COMPLETE", init.getJSONObject("binding").getString("status"));
        JSONObject check = JSON.parseObject((String) ok("check_init_state", data));
        assertEquals("NEED_NOT_INIT", check.getJSONObject("authority").getString("status"));
        assertEquals("NEED_NOT_INIT", check.getJSONObject("binding").getString("status"));
        // Same trigger id, but a different requires and a leading space in events. This must be
        // detected as a change, so the binding goes back to NEED_INIT.
        String otherRequires = "{\"encryptData\":\"" + encrypt("{\"binding\":{\"iscHub\":\"standin-hub\",\"triggers\":[{\"triggerId\":7,"
            + "\"entity\":\"com.demo.app.Delivery\",\"triggerType\":\"DataCopyTrigger\",\"events\":\" save\",\"requires\":\"{\\\"amount\\\":1}\"}]}}") + "\"}";
        assertEquals("NEED_INIT", JSON.parseObject((String) ok("check_init_state", otherRequires)).getJSONObject("binding").getString("status"));
        // The permit row written by init_env holds the asterisk grant.
        assertEquals("*", query("select FPERMIT from T_ISC_HUB_PERMIT where FNAME='com.demo.app.Delivery'").get(0).get("fpermit"));

        // An unknown section key in the payload is refused, and the message names the key.
        JSONObject unknown = cmd("init_env", "{\"encryptData\":\"" + encrypt("{\"menus\":{}}") + "\"}");
        assertFalse(unknown.getBooleanValue("success"));
        assertTrue(unknown.getString("message"), unknown.getString("message").contains("menus"));
    }

    @Test
    public void hostSavesOfABoundEntityArePushedRepushedAndStopAfterDetach() throws Exception {
        // Binding key shared by attach and detach; it is left unclosed so attach can append events
        // and requires.
        String bind = "{\"isc_hub\":\"standin-hub\",\"trigger_type\":\"DataCopyTrigger\",\"trigger_id\":11,\"entity\":\"com.demo.app.SaleOrder\"";
        assertEquals("OK", ok("attach_events", bind + ",\"events\":[\"save\"],\"requires\":{\"number\":1,\"amount\":1}}"));
        // The hub's binding list for DC should now include trigger 11.
        assertTrue(CallingService.simple(isc, "getTriggerBindingList", DC, null).contains("11"));

        // A save made through the connector's own do_biz_action is not queued. Only saves by host
        // users through hostSave are captured and pushed.
        ok("do_biz_action", String.format(SAVE, "EV-2"));
        assertEquals(0, queued("EV-2").size());
        hostSave(isc, "EV-1");
        assertTrue("EV-1 pushed", waitFor(20, () -> pushed("EV-1")));
        assertFalse(pushed("EV-2"));

        // While failCalls is set the callback refuses, so EV-3's queue row ends in state failed.
        // The finally block resets the flag so later pushes succeed.
        failCalls = true;
        try {
            hostSave(isc, "EV-3");
            assertTrue("EV-3 failed", waitFor(20, () -> "failed".equals(queued("EV-3").get(0).get("fstate"))));
        } finally {
            failCalls = false;
        }
        // Clearing CALLS means pushed can only see the repush of EV-3.
        CALLS.clear();
        assertEquals("ok", ok("repush_event_data", "{\"ids\":[\"" + queued("EV-3").get(0).get("fid") + "\"]}"));
        assertTrue("EV-3 repushed", waitFor(20, () -> pushed("EV-3")));
        // A successful repush moves the row to sent.
        assertEquals("sent", queued("EV-3").get(0).get("fstate"));

        // After detach, host saves are no longer queued.
        assertEquals("OK", ok("detach_events", bind + "}"));
        hostSave(isc, "EV-4");
        assertEquals(0, queued("EV-4").size());
    }

    @Test
    public void namedHandlersRun() throws Exception {
        // The callback handler runs and logs before the reply, so it is checked at once. The
        // raised event is handled later, so its log line is polled.
        assertEquals(true, ok("invoke_callback_handler", "{\"callback_handler\":\"kd.isc.connector.eas.e.CallbackImplDemo\",\"data\":{\"cb\":\"cb-1\"}}"));
        assertTrue(logged("cb-1"));
        assertEquals(true, ok("raise_event", "{\"proxy_user\":\"isc\",\"handler\":\"kd.isc.connector.eas.e.HandlerDemo\",\"data\":{\"ev\":\"raised-1\"}}"));
        assertTrue(waitFor(10, () -> logged("raised-1")));
    }

    @Test
    public void undeployForgetsTheHub() throws Exception {
        try {
            // After undeploy the hub table is empty and commands fail until the finally block
            // deploys PUBLIC again.
            assertEquals("ok", ok("remote_undeploy", "{\"isc_hub\":\"standin-hub\",\"data\":\"" + encrypt("{}") + "\"}"));
            assertEquals(0, query("select 1 from T_ISC_HUB_SERVER").size());
            JSONObject r = cmd("get_entities", "{}");
            assertFalse(r.toString(), r.getBooleanValue("success"));
        } finally {
            deploy("PUBLIC");
        }
    }
}
