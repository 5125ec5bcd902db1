// Stand-in for the integration utility library: event bindings (T_ISCB_CON_EVT_BND) and the event queue (T_ISCB_CON_EVT_QUE) pushed to the calling service.
package kd.isc.iscb.util.connector;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.isc.iscb.util.connector.server.ConnectorCallback;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public final class EventBindingUtil {
    /** Queue row states (column FSTATE). */
    public static final String PENDING = "pending";
    public static final String SENT = "sent";
    public static final String FAILED = "failed";

    public enum TriggerType {
        DataCopyTrigger, ServiceFlowTrigger;

        /** Blank gives DataCopyTrigger; names match ignoring case. */
        public static TriggerType get(String name) {
            if (name == null || name.trim().length() == 0) {
                return DataCopyTrigger;
            }
            for (TriggerType t : values()) {
                if (t.name().equalsIgnoreCase(name.trim())) {
                    return t;
                }
            }
            throw new IscBizException("未知的触发类型：" + name);
        }
    }

    /** Login info per hub name, registered at deploy. */
    private static final Map<String, Map<String, String>> HUBS = new ConcurrentHashMap<String, Map<String, String>>();
    private static long lastMicros;

    private EventBindingUtil() {
    }

    public static void createEventBindingTable(Connection cn, String clobType) {
        DbUtil.executeUpdate(cn, "CREATE TABLE IF NOT EXISTS T_ISCB_CON_EVT_BND (FID VARCHAR(44) NOT NULL PRIMARY KEY, FISC_HUB VARCHAR(100), "
                + "FENTITY VARCHAR(255), FTRIGGER_TYPE VARCHAR(50), FTRIGGER_ID BIGINT, FEVENTS VARCHAR(2000), FREQUIRED_FIELDS " + clobType
                + ", FCREATETIME TIMESTAMP)");
    }

    public static void createEventQueueTable(Connection cn, String clobType) {
        DbUtil.executeUpdate(cn, "CREATE TABLE IF NOT EXISTS T_ISCB_CON_EVT_QUE (FID VARCHAR(44) NOT NULL PRIMARY KEY, FISC_HUB VARCHAR(100), "
                + "FENTITY VARCHAR(255), FEVENT VARCHAR(100), FDATA_ID VARCHAR(100), FTRIGGER_TYPE VARCHAR(50), FTRIGGER_ID BIGINT, FDATA "
                + clobType + ", FERROR " + clobType + ", FSTATE VARCHAR(10), FCREATETIME TIMESTAMP, FPUSHTIME TIMESTAMP)");
    }

    public static void registerLoginInfo(Map<String, String> loginInfo) {
        String hub = loginInfo == null ? null : D.s(loginInfo.get("isc_hub"));
        if (hub != null) {
            HUBS.put(hub, loginInfo);
        }
    }

    /** One row per (hub, entity, type, trigger id): events joined by ",", requires as JSON text. */
    public static void saveEvents(Connection cn, String iscHub, String entity, TriggerType type, long triggerId, String[] events,
            Map<String, Object> requires) {
        deleteEvents(cn, iscHub, entity, type, triggerId);
        StringBuilder sb = new StringBuilder();
        for (String e : events) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(e);
        }
        update(cn, "INSERT INTO T_ISCB_CON_EVT_BND (FID, FISC_HUB, FENTITY, FTRIGGER_TYPE, FTRIGGER_ID, FEVENTS, FREQUIRED_FIELDS, FCREATETIME) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)", newId(), iscHub, entity, type.name(), triggerId, sb.toString(), Json.toString(requires), now());
    }

    public static void deleteEvents(Connection cn, String iscHub, String entity, TriggerType type, long triggerId) {
        update(cn, "DELETE FROM T_ISCB_CON_EVT_BND WHERE FISC_HUB = ? AND FENTITY = ? AND FTRIGGER_TYPE = ? AND FTRIGGER_ID = ?", iscHub, entity,
                type.name(), triggerId);
    }

    /** Drops the deployed server info (undeploy). */
    public static void deleteIscHub(Connection cn) {
        DbUtil.executeUpdate(cn, "DELETE FROM T_ISC_HUB_SERVER");
    }

    public static void batchDeleteEventBind(Connection cn, String iscHub) {
        update(cn, "DELETE FROM T_ISCB_CON_EVT_BND WHERE FISC_HUB = ?", iscHub);
        HUBS.remove(iscHub);
    }

    public static void batchDeleteEventQue(Connection cn, String iscHub) {
        update(cn, "DELETE FROM T_ISCB_CON_EVT_QUE WHERE FISC_HUB = ?", iscHub);
    }

    /** Queues one record's event for a binding; data is the record's JSON text, error the load failure (either may be null). */
    public static void saveEventArgs(Connection cn, String entity, String event, String dataId, String iscHub, TriggerType type, long triggerId,
            String data, String error) {
        update(cn, "INSERT INTO T_ISCB_CON_EVT_QUE (FID, FISC_HUB, FENTITY, FEVENT, FDATA_ID, FTRIGGER_TYPE, FTRIGGER_ID, FDATA, FERROR, FSTATE, "
                + "FCREATETIME) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", newId(), iscHub, entity, event, dataId, type == null ? null : type.name(),
                triggerId, data, error, PENDING, now());
    }

    /** Sends the pending rows of the data center in queue order, one callback per row; each row ends sent or failed. */
    public static void pushAll(Connection cn, String dc) {
        List<DataRow> rows = new ArrayList<DataRow>();
        ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, "SELECT * FROM T_ISCB_CON_EVT_QUE WHERE FSTATE = ? ORDER BY FCREATETIME, FID",
                Arrays.asList(PENDING), Arrays.asList(Types.VARCHAR));
        try {
            for (DataRow row = reader.read(); row != null; row = reader.read()) {
                rows.add(row);
            }
        } finally {
            DbUtil.close(reader);
        }
        for (DataRow row : rows) {
            String hub = D.s(row.get("fisc_hub"));
            String error = null;
            try {
                if (hub == null || !HUBS.containsKey(hub)) {
                    throw new IscBizException("集成云（" + hub + "）未部署到数据中心（" + dc + "）");
                }
                Map<String, Object> params = new LinkedHashMap<String, Object>();
                params.put("id", row.get("fid"));
                params.put("isc_hub", hub);
                params.put("entity", row.get("fentity"));
                params.put("event", row.get("fevent"));
                params.put("data_id", row.get("fdata_id"));
                params.put("trigger_type", row.get("ftrigger_type"));
                params.put("trigger_id", D.l(row.get("ftrigger_id")));
                params.put("data", row.get("fdata"));
                params.put("error", row.get("ferror"));
                ConnectorCallback.call(dc, "push_event_data", params);
            } catch (Throwable t) {
                error = StringUtil.toString(t);
            }
            if (error == null) {
                update(cn, "UPDATE T_ISCB_CON_EVT_QUE SET FSTATE = ?, FPUSHTIME = ? WHERE FID = ?", SENT, now(), row.get("fid"));
            } else {
                update(cn, "UPDATE T_ISCB_CON_EVT_QUE SET FSTATE = ?, FPUSHTIME = ?, FERROR = ? WHERE FID = ?", FAILED, now(), error, row.get("fid"));
            }
        }
    }

    /** Puts the given rows back to pending; a push failure text is dropped, a load error (no data) is kept. */
    public static void repush(Connection cn, List<?> ids) {
        for (Object id : ids) {
            update(cn, "UPDATE T_ISCB_CON_EVT_QUE SET FSTATE = ?, FPUSHTIME = NULL, FERROR = CASE WHEN FDATA IS NULL THEN FERROR END WHERE FID = ?",
                    PENDING, D.s(id));
        }
    }

    private static int update(Connection cn, String sql, Object... values) {
        List<Integer> types = new ArrayList<Integer>(values.length);
        for (Object v : values) {
            types.add(v instanceof Long ? Types.BIGINT : v instanceof Timestamp ? Types.TIMESTAMP : Types.VARCHAR);
        }
        return DbUtil.executeUpdate(cn, sql, Arrays.asList(values), types);
    }

    private static String newId() {
        return UUID.randomUUID().toString();
    }

    /** Strictly increasing time in this JVM, so queue order follows insert order. */
    private static synchronized Timestamp now() {
        long micros = Math.max(System.currentTimeMillis() * 1000, lastMicros + 1);
        lastMicros = micros;
        Timestamp t = new Timestamp(micros / 1000);
        t.setNanos((int) (micros % 1000000) * 1000);
        return t;
    }
}
