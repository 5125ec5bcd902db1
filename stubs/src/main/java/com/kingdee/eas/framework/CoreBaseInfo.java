// Stand-in for the host server's base value object: a map of property values (plain, for running the connector here).
package com.kingdee.eas.framework;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import com.kingdee.bos.dao.IObjectValue;
import com.kingdee.bos.util.BOSObjectType;
import com.kingdee.bos.util.BOSUuid;

public class CoreBaseInfo implements IObjectValue {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();
    private BOSObjectType bosType;

    public Object get(String key) {
        if (!values.containsKey(key) && values.containsKey(key + "_l2")) {
            return values.get(key + "_l2");
        }
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public void put(String key, String value, Locale locale) {
        values.put(key + "_" + suffix(locale), value);
    }

    static String suffix(Locale l) {
        String s = l == null ? "" : l.toString();
        if (s.matches("l[123]")) {
            return s;
        }
        if (s.startsWith("en")) {
            return "l1";
        }
        return s.equals("zh_TW") || s.equals("zh_HK") ? "l3" : "l2";
    }

    public Map<String, Object> keyValues() {
        return values;
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v.toString();
    }

    public BOSObjectType getBOSType() {
        return bosType;
    }

    public void setBOSType(BOSObjectType t) {
        bosType = t;
    }

    public BOSUuid getId() {
        return (BOSUuid) get("id");
    }

    public void setId(BOSUuid id) {
        put("id", id);
    }

    public void setString(String key, String v) {
        put(key, v);
    }

    public void setBOSUuid(String key, BOSUuid v) {
        put(key, v);
    }

    public void setTimestamp(String key, Timestamp v) {
        put(key, v);
    }

    public void setFloat(String key, float v) {
        put(key, v);
    }

    public void setDouble(String key, double v) {
        put(key, v);
    }

    public void setBoolean(String key, boolean v) {
        put(key, v);
    }

    public void setInt(String key, int v) {
        put(key, v);
    }

    public void setLong(String key, long v) {
        put(key, v);
    }

    public void setBigDecimal(String key, BigDecimal v) {
        put(key, v);
    }

    public String toString() {
        return (bosType == null ? getClass().getSimpleName() : bosType.toString()) + values;
    }
}
