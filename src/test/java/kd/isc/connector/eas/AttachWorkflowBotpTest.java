/*
 * Integration tests against a running host that send attachment, conversion and workflow commands
 * through the inherited helpers ok, cmd, send and query. order saves a sale order with number as
 * its judge field, and customer picks the first demo customer by number. The tests check that an
 * uploaded file comes back byte for byte, that a conversion batch with one unknown id fails as a
 * whole, and that workflow state agrees whether it is looked up by bill or by process instance.
 */
package kd.isc.connector.eas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.isc.iscb.util.dt.i.Hex;

/** create_attachment (with upload), retrieve_attachment, is_attachment_changed, retrieve_attach_list, invoke_botp, workflow commands. */
public class AttachWorkflowBotpTest extends HostTestBase {

    static String order(String number) throws Exception {
        // Returns the id field of the object that do_biz_action gives back for the saved bill.
        return ((JSONObject) ok("do_biz_action", "{\"entity\":\"com.demo.app.SaleOrder\",\"data\":{\"number\":\"" + number
            + "\",\"amount\":12.5,\"customer\":{\"number\":\"" + customer() + "\"}},\"judgeFields\":{\"$\":[\"number\"]},\"actions\":[\"_SAVE\"]}"))
            .getString("id");
    }

    static String customer() throws Exception {
        // The query helper returns column names in lower case, hence fnumber.
        return (String) query("select FNUMBER from T_DEMO_CUSTOMER order by FNUMBER").get(0).get("fnumber");
    }

    @Test
    public void uploadedFileBecomesAnAttachmentOfTheBill() throws Exception {
        // 150 KB of a repeating pattern; (byte)(i*7) wraps modulo 256, so i = 37 gives 259, stored
        // as 3.
        byte[] content = new byte[150 * 1024];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 7);
        }
        File f = File.createTempFile("att", ".bin");
        Files.write(f.toPath(), content);
        // Backslashes become forward slashes so that a Windows path stays valid inside the JSON
        // string literal.
        List<JSONObject> r = send("isc", "isc123", "create_attachment", "{\"file\":\"" + f.getPath().replace("\\", "/")
            + "\",\"fileInfo\":{\"name\":\"att.bin\",\"type\":\"bin\",\"desc\":\"d1\",\"attachCreator\":\"isc\"}}");
        assertTrue(r.toString(), r.get(0).getBooleanValue("success"));
        String attachId = r.get(0).getString("data");
        // No upload_file_chunk result rows may remain once the attachment has been created.
        assertEquals(0, query("select 1 from T_ISCB_TMP_RETURNS r join T_ISCB_TMP_MAIN m on r.FID = m.FID where m.FCOMMAND = 'upload_file_chunk'").size());

        JSONObject part = (JSONObject) ok("retrieve_attachment", "{\"fileInfo\":{\"srcAttachId\":\"" + attachId + "\"}}");
        assertEquals(content.length, part.getIntValue("length"));
        assertArrayEquals(content, part.getBytes("data"));

        // Hex MD5 of the original bytes; the second check replaces the first hex digit with 0 to
        // present a different code.
        String md5 = Hex.encode(MessageDigest.getInstance("MD5").digest(content));
        String check = "{\"fileInfo\":{\"checkFileId\":\"" + attachId + "\"},\"md5Code\":\"%s\"}";
        assertEquals(false, ok("is_attachment_changed", String.format(check, md5)));
        assertEquals(true, ok("is_attachment_changed", String.format(check, "0" + md5.substring(1))));

        // The $file_list entry links the uploaded attachment to a new bill, and
        // retrieve_attach_list must then return it with its source id and description.
        String bill = ((JSONObject) ok("do_biz_action", "{\"entity\":\"com.demo.app.SaleOrder\",\"data\":{\"number\":\"AT-1\","
            + "\"$file_list\":[{\"attachId\":\"" + attachId + "\"}]},\"judgeFields\":{\"$\":[\"number\"]},\"actions\":[\"_SAVE\"]}")).getString("id");
        JSONArray list = (JSONArray) ok("retrieve_attach_list", "{\"invokeParam\":{\"id\":\"" + bill + "\"}}");
        assertEquals(1, list.size());
        assertEquals(attachId, list.getJSONObject(0).getString("srcAttachId"));
        assertEquals("d1", list.getJSONObject(0).getString("desc"));
    }

    @Test
    public void botpTurnsAnOrderIntoADelivery() throws Exception {
        String id = order("BT-1");
        // The id list mixes the real order with an unknown id; the command must fail and create no
        // delivery, not even for the valid order.
        assertFalse(cmd("invoke_botp", "{\"proxyUser\":\"isc\",\"botpNumber\":\"SO2DN\",\"idList\":[\"" + id
            + "\",\"11111111-2222-3333-4444-555555555555A0B1C202\"]}").getBooleanValue("success"));
        assertEquals(0, query("select FID from T_DEMO_DELIVERY where FNUMBER = 'BT-1'").size());
        JSONArray targets = (JSONArray) ok("invoke_botp", "{\"proxyUser\":\"isc\",\"botpNumber\":\"SO2DN\",\"idList\":[\"" + id + "\"]}");
        assertEquals(1, targets.size());
        List<Map<String, Object>> rows = query("select FNUMBER, FAMOUNT from T_DEMO_DELIVERY where FID = ?", targets.getString(0));
        assertEquals("BT-1", rows.get(0).get("fnumber"));
        // compareTo ignores scale, so 12.5 equals a database value such as 12.50.
        assertEquals(0, new BigDecimal("12.5").compareTo((BigDecimal) rows.get(0).get("famount")));
    }

    @Test
    public void workflowStartedOnAnOrderIsFoundByBillAndByInstance() throws Exception {
        String id = order("WF-1");
        // Before submission the order has no workflow-state entries.
        assertEquals(0, ((JSONArray) ok("query_workflow_state", "{\"idList\":[\"" + id + "\"]}")).size());
        JSONArray started = (JSONArray) ok("initiate_workflow", "{\"proxyUser\":\"isc\",\"idList\":[\"" + id
            + "\"],\"operation\":\"submit\",\"entity\":\"com.demo.app.SaleOrder\",\"extendInfo\":{}}");
        assertEquals(1, started.size());
        JSONObject s = started.getJSONObject(0);
        assertEquals(id, s.getString("billObjId"));
        assertNotNull(s.getString("state"));
        // Comparing the serialized JSON requires both commands to return the same entries for the
        // bill.
        assertEquals(JSON.toJSONString(started), JSON.toJSONString(ok("query_workflow_state", "{\"idList\":[\"" + id + "\"]}")));
        JSONArray byInst = (JSONArray) ok("get_workflow_state", "{\"proc_inst_id_list\":[\"" + s.getString("procInstId") + "\"]}");
        assertEquals(id, byInst.getJSONObject(0).getString("billObjId"));
        // The raw engine state is written straight into the process-instance table.
        // open.not_running.suspended must report Suspended, and closed.terminated must report the
        // string Termimated.
        query("update T_WFR_PROCINST set FSTATE = 'open.not_running.suspended' where FPROCINSTID = ?", s.getString("procInstId"));
        assertEquals("Suspended", ((JSONArray) ok("query_workflow_state", "{\"idList\":[\"" + id + "\"]}")).getJSONObject(0).getString("state"));
        query("update T_WFR_PROCINST set FSTATE = 'closed.terminated' where FPROCINSTID = ?", s.getString("procInstId"));
        assertEquals("Termimated", ((JSONArray) ok("query_workflow_state", "{\"idList\":[\"" + id + "\"]}")).getJSONObject(0).getString("state"));
        // A further initiate_workflow on the same bill must report failure.
        assertFalse(cmd("initiate_workflow", "{\"proxyUser\":\"isc\",\"idList\":[\"" + id
            + "\"],\"operation\":\"submit\",\"entity\":\"com.demo.app.SaleOrder\",\"extendInfo\":{}}").getBooleanValue("success"));
    }
}
