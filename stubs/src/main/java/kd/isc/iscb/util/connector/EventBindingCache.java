// Stand-in for the integration utility library: per data center in-memory index of the event bindings, (entity, event) -> bindings.
package kd.isc.iscb.util.connector;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.isc.iscb.util.connector.EventBindingUtil.TriggerType;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Json;

public final class EventBindingCache {
    private static final Map<String, Map<String, List<EventArgs>>> CACHE = new ConcurrentHashMap<String, Map<String, List<EventArgs>>>();

    private EventBindingCache() {
    }

    public static class EventArgs {
        private final String iscHub;
        private final TriggerType triggerType;
        private final long triggerId;
        private final Map<String, Object> requiredFields;

        EventArgs(String iscHub, TriggerType triggerType, long triggerId, Map<String, Object> requiredFields) {
            this.iscHub = iscHub;
            this.triggerType = triggerType;
            this.triggerId = triggerId;
            this.requiredFields = requiredFields;
        }

        public Map<String, Object> getRequiredFields() {
            return requiredFields;
        }

        public String getIscHub() {
            return iscHub;
        }

        public TriggerType getTriggerType() {
            return triggerType;
        }

        public long getTriggerId() {
            return triggerId;
        }
    }

    /** Reloads all bindings of the data center from T_ISCB_CON_EVT_BND (replaces the old index at once). */
    @SuppressWarnings("unchecked")
    public static void init(String dc, Connection cn) {
        Map<String, List<EventArgs>> index = new HashMap<String, List<EventArgs>>();
        ObjectReader<DataRow> reader = DbUtil.executeQuery(cn,
                "SELECT FISC_HUB, FENTITY, FTRIGGER_TYPE, FTRIGGER_ID, FEVENTS, FREQUIRED_FIELDS FROM T_ISCB_CON_EVT_BND ORDER BY FTRIGGER_ID", null, null);
        try {
            for (DataRow row = reader.read(); row != null; row = reader.read()) {
                Object requires = Json.toObject(D.s(row.get("frequired_fields")));
                EventArgs args = new EventArgs(D.s(row.get("fisc_hub")), TriggerType.get(D.s(row.get("ftrigger_type"))), D.l(row.get("ftrigger_id")),
                        requires instanceof Map ? (Map<String, Object>) requires : Collections.<String, Object>emptyMap());
                String events = D.s(row.get("fevents"));
                for (String event : events == null ? new String[0] : events.split(",")) {
                    String key = key(D.s(row.get("fentity")), event.trim());
                    List<EventArgs> list = index.get(key);
                    if (list == null) {
                        index.put(key, list = new ArrayList<EventArgs>());
                    }
                    list.add(args);
                }
            }
        } finally {
            DbUtil.close(reader);
        }
        CACHE.put(dc, index);
    }

    /** Bindings of (entity full name, event); empty when none or the data center is not loaded. */
    public static List<EventArgs> find(String dc, String entity, String event) {
        Map<String, List<EventArgs>> index = CACHE.get(dc);
        List<EventArgs> list = index == null ? null : index.get(key(entity, event));
        return list == null ? Collections.<EventArgs>emptyList() : list;
    }

    private static String key(String entity, String event) {
        return entity + "#" + event;
    }
}
