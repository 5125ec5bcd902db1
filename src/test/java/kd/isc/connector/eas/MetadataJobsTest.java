/*
 * Checks each metadata command against the demo entities, enums, tables and facades on the shared
 * host, reading replies through ok. The test command is also checked by counting the callback
 * requests recorded in CALLS.
 */
package kd.isc.connector.eas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** test, get_entities, get_entity_info, get_enums, get_enum_info, get_metas, get_table_info, get_service_info, get_index_info. */
public class MetadataJobsTest extends HostTestBase {

    @Test
    public void testCallsTheCallingServiceBack() throws Exception {
        // Compares counts before and after rather than an absolute number, because CALLS is shared
        // by every test class.
        int before = calls("test").size();
        assertEquals(true, ok("test", "{}"));
        assertEquals(before + 1, calls("test").size());
    }

    @Test
    public void entitiesAreConcreteOnesWithTables() throws Exception {
        // Lists only concrete entities that have tables; the base BillBase must not appear.
        JSONArray names = (JSONArray) ok("get_entities", "{}");
        assertTrue(names.toString(), names.contains("com.demo.app.SaleOrder") && names.contains("com.demo.basedata.Customer"));
        assertFalse(names.contains("com.demo.framework.BillBase"));
    }

    @Test
    public void entityInfoListsRelatedMetasThenTheEntity() throws Exception {
        JSONArray list = (JSONArray) ok("get_entity_info", "{\"name\":\"com.demo.app.SaleOrder\"}");
        // The requested entity comes last, after related metas such as its entry and its status
        // enum.
        JSONObject last = list.getJSONObject(list.size() - 1);
        assertEquals("com.demo.app.SaleOrder", last.getString("full_name"));
        assertEquals("ENTITY", last.getString("type"));
        // The table name is compared in uppercase, since its case may vary.
        assertEquals("T_DEMO_SALEORDER", last.getString("table_name").toUpperCase());
        String all = list.toString();
        assertTrue(all, all.contains("com.demo.app.SaleOrderEntry") && all.contains("com.demo.app.BillStatusEnum"));
        String props = last.getString("properties");
        // properties is read as a JSON string, and each name is searched together with its quotes,
        // including the $file_list property.
        for (String p : new String[] {"\"number\"", "\"customer\"", "\"entries\"", "\"status\"", "\"$file_list\""}) {
            assertTrue(p + " in " + props, props.contains(p));
        }
        assertTrue(last.getString("actions"), last.getString("actions").contains("audit"));
    }

    @Test
    public void enumsAndTheirConstants() throws Exception {
        assertTrue(((JSONArray) ok("get_enums", "{}")).contains("com.demo.app.BillStatusEnum"));
        JSONObject e = (JSONObject) ok("get_enum_info", "{\"name\":\"com.demo.app.BillStatusEnum\"}");
        assertEquals("ENUM", e.getString("type"));
        JSONArray consts = e.getJSONArray("consts");
        // Expects exactly three constants; two of them are checked by their display labels.
        assertEquals(3, consts.size());
        assertTrue(consts.toString(), consts.toString().contains("审核") && consts.toString().contains("保存"));
    }

    @Test
    public void metasCoverEntitiesEnumsTablesAndFacades() throws Exception {
        JSONObject metas = (JSONObject) ok("get_metas", "{}");
        // get_metas keys a single object by entity names, enum names, table names and facade
        // service URIs alike.
        for (String k : new String[] {"com.demo.app.SaleOrder", "com.demo.app.BillStatusEnum", "T_DEMO_CUSTOMER",
            "facade://com.demo.app.OrderFacade:greet"}) {
            assertTrue(k + " in " + metas.keySet(), metas.containsKey(k));
        }
    }

    @Test
    public void tableInfoGivesColumnsAndNoEvents() throws Exception {
        JSONObject t = (JSONObject) ok("get_table_info", "{\"name\":\"T_DEMO_CUSTOMER\"}");
        assertEquals("TABLE", t.getString("type"));
        // A plain table reports no events.
        assertEquals(0, t.getJSONArray("events").size());
        String props = t.getString("properties").toLowerCase();
        assertTrue(props, props.contains("fnumber") && props.contains("fcreditlimit") && props.contains("fname_l2"));
    }

    @Test
    public void serviceInfoGivesParamsAndReturns() throws Exception {
        JSONObject s = (JSONObject) ok("get_service_info", "{\"name\":\"facade://com.demo.app.OrderFacade:greet\"}");
        assertEquals("SERVICE", s.getString("type"));
        String params = s.getString("params");
        assertTrue(params, params.contains("\"name\"") && params.contains("\"times\""));
        // The greet service has exactly one return entry.
        assertEquals(1, s.getJSONArray("returns").size());
    }

    @Test
    public void indexInfoReadsTheDatabase() throws Exception {
        // Index info is read from the database; this table has a three-column primary key and the
        // named index.
        JSONObject i = (JSONObject) ok("get_index_info", "{\"name\":\"T_WFR_PROCINSTREF\"}");
        assertEquals(3, i.getJSONArray("primary_key").size());
        assertTrue(i.toString(), i.getString("indexes").toUpperCase().contains("IX_WFR_PROCINSTREF_REF"));
    }
}
