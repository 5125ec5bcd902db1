// Stand-in for the host server's value object interface (plain, for running the connector here).
package com.kingdee.bos.dao;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Locale;

import com.kingdee.bos.util.BOSObjectType;
import com.kingdee.bos.util.BOSUuid;

public interface IObjectValue extends java.io.Serializable {
    Object get(String key);

    void put(String key, Object value);

    void put(String key, String value, Locale locale);

    String getString(String key);

    BOSObjectType getBOSType();

    void setString(String key, String v);

    void setBOSUuid(String key, BOSUuid v);

    void setTimestamp(String key, Timestamp v);

    void setFloat(String key, float v);

    void setDouble(String key, double v);

    void setBoolean(String key, boolean v);

    void setInt(String key, int v);

    void setLong(String key, long v);

    void setBigDecimal(String key, BigDecimal v);
}
