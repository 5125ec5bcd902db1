/*
 * Exercises the data commands of the connector against the shared in-process host. Each test sends
 * a JSON command through ok or cmd from HostTestBase, checks the reply, and often reads back the
 * rows the host wrote using query. The two customers saved by customers are what the sale orders
 * link to through customer.number and payer.number, so that setup has to run before any order is
 * saved. The host database is shared with the other test classes, so each test keeps its rows
 * apart by its own number prefix (DT-, B-, DD-).
 */
package kd.isc.connector.eas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.kingdee.bos.Context;

/** retrieve_data, do_biz_action, do_batch_biz_action, do_data_action, call_service, call_data_handler. */
public class DataJobsTest extends HostTestBase {
    /**
     * JSON fragment, with a trailing comma, that selects the sale-order entity; it is spliced in
     * right after an opening brace.
     */
    static final String SO = "\"entity\":\"com.demo.app.SaleOrder\",";

    /**
     * Saves both customers with judgeFields on number, so running the class again on the same host
     * updates them instead of adding duplicates. ok fails the class setup if either save is
     * refused.
     */
    @BeforeClass
    public static void customers() throws Exception {
        for (String c : new String[] {"DT-C1", "DT-C2"}) {
            ok("do_biz_action", "{\"entity\":\"com.demo.basedata.Customer\",\"data\":{\"number\":\"" + c
                + "\",\"name\":{\"zh_CN\":\"客户" + c + "\"},\"creditLimit\":1000},\"judgeFields\":{\"$\":[\"number\"]},\"actions\":[\"_SAVE\"]}");
        }
    }

    @Test
    public void bizActionInsertsThenUpdatesByJudgeFieldWithEntries() throws Exception {
        // Template with two %s slots, amount and then entry qty. judgeFields match the head on
        // number and the entries on seq, so the second send updates the same order and the same
        // entry row instead of adding new ones.
        String body = "{" + SO + "\"data\":{\"number\":\"DT-1\",\"amount\":%s,\"discount\":0.5,\"customer\":{\"number\":\"DT-C1\"},"
            + "\"payer\":{\"number\":\"DT-C2\"},"
            + "\"entries\":[{\"seq\":1,\"material\":\"M1\",\"qty\":%s,\"price\":5}]},"
            + "\"judgeFields\":{\"$\":[\"number\"],\"entries\":[\"seq\"]},\"actions\":[\"_SAVE\"]}";
        // First send, with amount 10 and qty 2, creates the order.
        JSONObject first = (JSONObject) ok("do_biz_action", String.format(body, 10, 2));
        assertEquals("INSERT", first.getString("type"));
        // Second send, with amount 20 and qty 3, must land on the same id as an UPDATE.
        JSONObject second = (JSONObject) ok("do_biz_action", String.format(body, 20, 3));
        assertEquals("UPDATE", second.getString("type"));
        assertEquals(first.getString("id"), second.getString("id"));
        // Joins the order head to its customer to show that number DT-C1 was resolved to the
        // customer's FID. query lowercases column labels, which is why the map keys are lowercase.
        List<Map<String, Object>> rows = query("select o.FAMOUNT, o.FDISCOUNT, c.FNUMBER from T_DEMO_SALEORDER o join T_DEMO_CUSTOMER c "
            + "on o.FCUSTOMERID = c.FID where o.FID = ?", first.getString("id"));
        assertEquals(1, rows.size());
        // Uses compareTo rather than equals, because BigDecimal.equals also compares scale.
        assertEquals(0, new BigDecimal(20).compareTo((BigDecimal) rows.get(0).get("famount")));
        assertEquals("DT-C1", rows.get(0).get("fnumber"));
        // Zero tolerance works here because 0.5 is exact as a float.
        assertEquals(0.5f, ((Number) rows.get(0).get("fdiscount")).floatValue(), 0f);
        // Filters on two reference fields at once; a count of 1 shows that both joins resolve on
        // the same order.
        JSONObject byTwoLinks = (JSONObject) ok("retrieve_data", "{" + SO + "\"filter\":[{\"filter_column\":\"customer.number\","
            + "\"filter_compare\":\"=\",\"filter_value\":\"DT-C1\"},{\"filter_column\":\"payer.number\",\"filter_compare\":\"=\","
            + "\"filter_value\":\"DT-C2\"}],\"order_by\":[],\"requires\":{\"number\":1}}");
        assertEquals(1, byTwoLinks.getIntValue("count"));
        // A single entry row holding qty 3 proves that the entry matched on seq 1 was updated in
        // place, not appended.
        rows = query("select FQTY from T_DEMO_SALEORDERENTRY where FPARENTID = ?", first.getString("id"));
        assertEquals(1, rows.size());
        assertEquals(3, ((Number) rows.get(0).get("fqty")).intValue());
    }

    @Test
    public void batchCreatedOrdersComeBackFilteredJoinedOrderedAndChunked() throws Exception {
        // Builds 107 orders, B-000 to B-106, each with an amount equal to its index. Indexes below
        // 105 link to DT-C2, and B-105 and B-106 link to DT-C1.
        JSONArray batch = new JSONArray();
        for (int i = 0; i < 107; i++) {
            batch.add(JSON.parseObject(String.format("{\"number\":\"B-%03d\",\"amount\":%d,\"customer\":{\"number\":\"%s\"}}", i, i,
                i < 105 ? "DT-C2" : "DT-C1")));
        }
        // One batch save; the reply has one result per input in input order, so index 106 is the
        // last order.
        JSONArray res = (JSONArray) ok("do_batch_biz_action", "{" + SO + "\"action\":\"_SAVE\",\"judgeFields\":{\"$\":[\"number\"]},"
            + "\"batchData\":" + batch + "}");
        assertEquals(107, res.size());
        assertEquals("INSERT", res.getJSONObject(0).getString("type"));
        assertNotNull(res.getJSONObject(106).getString("id"));

        // Uses send instead of cmd so that every reply chunk is kept, since 105 rows are expected
        // to span more than one chunk.
        List<JSONObject> replies = send("isc", "isc123", "retrieve_data", "{" + SO
            + "\"filter\":[{\"filter_column\":\"number\",\"filter_compare\":\"STARTS_WITH\",\"filter_value\":\"B-\",\"filter_link\":\"AND\"},"
            + "{\"filter_column\":\"customer.number\",\"filter_compare\":\"=\",\"filter_value\":\"DT-C2\"}],"
            + "\"order_by\":[{\"sort_field\":\"number\",\"sort_mode\":\"DESC\"}],"
            + "\"requires\":{\"number\":1,\"amount\":1,\"customer\":{\"number\":1}}}");
        assertTrue("more than one chunk: " + replies.size(), replies.size() > 1);
        JSONArray all = new JSONArray();
        // Every chunk reports the full match count of 105, not its own size. Concatenating the
        // chunks' data in arrival order rebuilds the whole DESC-sorted list.
        for (JSONObject r : replies) {
            assertTrue(r.toString(), r.getBooleanValue("success"));
            assertEquals(105, r.getJSONObject("data").getIntValue("count"));
            all.addAll(r.getJSONObject("data").getJSONArray("data"));
        }
        // Only the final chunk clears hasMore.
        assertEquals(false, replies.get(replies.size() - 1).getBooleanValue("hasMore"));
        assertEquals(105, all.size());
        // Sorting DESC on number puts B-104 first and B-000 at index 104; B-105 and B-106 are
        // already excluded by the DT-C2 filter.
        assertEquals("B-104", all.getJSONObject(0).getString("number"));
        assertEquals("B-000", all.getJSONObject(104).getString("number"));
        assertEquals("DT-C2", all.getJSONObject(50).getJSONObject("customer").getString("number"));
        assertNotNull(all.getJSONObject(0).getString("$id"));
        // After all chunks have been delivered, get_result on the first chunk's id is expected to
        // fail.
        assertFalse(cmd("get_result", "{\"id\":\"" + replies.get(0).getString("id") + "\"}").getBooleanValue("success"));

        // The facade totals the DT-C2 amounts 0 through 104, which is 104*105/2 = 5460.
        JSONObject total = cmd("call_service", "{\"service\":\"facade://com.demo.app.OrderFacade:totalAmount\",\"args\":{\"customerNumber\":\"DT-C2\"}}");
        assertTrue(total.toString(), total.getBooleanValue("success"));
        assertEquals(0, new BigDecimal(104 * 105 / 2).compareTo(new BigDecimal(total.getString("data"))));
    }

    @Test
    public void retrieveFiltersAndSortsOnAMultilingualField() throws Exception {
        // Both class customers have names that contain the prefix. The names differ only in their
        // last character, so sorting the multilingual name DESC puts DT-C2 first.
        JSONObject res = (JSONObject) ok("retrieve_data", "{\"entity\":\"com.demo.basedata.Customer\","
            + "\"filter\":[{\"filter_column\":\"name\",\"filter_compare\":\"CONTAINS\",\"filter_value\":\"客户DT-\"}],"
            + "\"order_by\":[{\"sort_field\":\"name\",\"sort_mode\":\"DESC\"}],\"requires\":{\"number\":1}}");
        assertEquals(2, res.getIntValue("count"));
        assertEquals("DT-C2", res.getJSONArray("data").getJSONObject(0).getString("number"));
    }

    @Test
    public void dataActionWritesTablesByJudgeFieldThenDeletesThroughTheEntity() throws Exception {
        // do_data_action writes raw table columns. The slots are credit limit and then action, and
        // judging on fnumber turns the second save into an update.
        String body = "{\"mainTable\":\"T_DEMO_CUSTOMER\",\"entryTables\":{},\"data\":{\"fnumber\":\"DD-1\",\"fname_l2\":\"乙\","
            + "\"fcreditlimit\":%s},\"judgeFields\":{\"$\":[\"fnumber\"]},\"actions\":[\"%s\"]}";
        JSONObject first = (JSONObject) ok("do_data_action", String.format(body, 5, "_SAVE"));
        assertEquals("INSERT", first.getString("type"));
        JSONObject second = (JSONObject) ok("do_data_action", String.format(body, 7, "_SAVE"));
        assertEquals("UPDATE", second.getString("type"));
        assertEquals(first.getString("id"), second.getString("id"));
        // The stored credit limit is the 7 from the second save.
        assertEquals(0, new BigDecimal(7).compareTo((BigDecimal) query("select FCREDITLIMIT from T_DEMO_CUSTOMER where FNUMBER='DD-1'")
            .get(0).get("fcreditlimit")));
        // The same body with a different action string deletes the row through the entity, and the
        // reply type becomes DELETE.
        JSONObject del = (JSONObject) ok("do_data_action", String.format(body, 7, "A0B1C201.delete"));
        assertEquals("DELETE", del.getString("type"));
        assertEquals(0, query("select 1 from T_DEMO_CUSTOMER where FNUMBER='DD-1'").size());
    }

    @Test
    public void callServiceInvokesTheFacade() throws Exception {
        // call_service passes named args to the facade method; the check only needs the reply to
        // echo the name argument.
        Object r = ok("call_service", "{\"service\":\"facade://com.demo.app.OrderFacade:greet\",\"args\":{\"name\":\"Bob\",\"times\":2}}");
        assertTrue(String.valueOf(r), String.valueOf(r).contains("Bob"));
    }

    @Test
    public void callDataHandlerRunsTheNamedClassAsTheProxyUser() throws Exception {
        // call_data_handler loads the class named by target_data_handler and runs it as proxy_user
        // sha. Handler returns the context's user id as id, so matching it to sha's FID shows that
        // the proxy user was applied.
        JSONObject r = (JSONObject) ok("call_data_handler", "{\"target_data_handler\":\"" + Handler.class.getName()
            + "\",\"proxy_user\":\"sha\",\"data\":{\"x\":1},\"judgeFields\":{\"$\":[\"x\"]}}");
        assertEquals(query("select FID from T_PM_USER where FNUMBER='sha'").get(0).get("fid"), r.getString("id"));
        // The data arrives at the handler unchanged and comes back as $entry_mapping.
        assertEquals("{\"x\":1}", r.getString("$entry_mapping"));
    }

    /**
     * Handler found by class name for call_data_handler; its static exec with this signature is
     * what the command runs.
     */
    public static class Handler {
        /**
         * Returns a result shaped like a save reply: the caller's user id as id, type INSERT, and
         * the given data under $entry_mapping.
         */
        public static Map<String, Object> exec(Context ctx, Map<String, Object> data, Map<String, Object> judgeFields) {
            Map<String, Object> m = new HashMap<String, Object>();
            m.put("id", ctx.getUserId());
            m.put("type", "INSERT");
            m.put("$entry_mapping", data);
            return m;
        }
    }
}
