// Stand-in for the host server's object utilities (method parameter type names to classes).
package com.kingdee.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.kingdee.bos.BOSException;
import com.kingdee.bos.dao.IObjectCollection;
import com.kingdee.bos.dao.IObjectPK;
import com.kingdee.bos.dao.IObjectValue;
import com.kingdee.bos.util.BOSUuid;

public final class ObjectUtils {
    private static final Map<String, Class<?>> TYPES = new HashMap<String, Class<?>>();

    static {
        Class<?>[] classes = {String.class, String[].class, Integer.class, Long.class, Float.class, Double.class,
                Boolean.class, BigDecimal.class, java.util.Date.class, java.sql.Time.class, java.sql.Timestamp.class,
                Map.class, Set.class, List.class, BOSUuid.class, IObjectPK.class, IObjectValue.class, IObjectCollection.class,
                int.class, long.class, float.class, double.class, boolean.class};
        for (Class<?> c : classes) {
            TYPES.put(c.getSimpleName().toLowerCase(), c);
            TYPES.put(c.getName().toLowerCase(), c);
        }
        TYPES.put("boid", BOSUuid.class);
        TYPES.put("objectpk", IObjectPK.class);
        TYPES.put("objectvalue", IObjectValue.class);
        TYPES.put("objectcollection", IObjectCollection.class);
        TYPES.put("date", java.sql.Date.class);
        TYPES.put("datetime", java.util.Date.class);
    }

    private ObjectUtils() {
    }

    public static Class getArgumentTypeClass(String dataType) throws BOSException, ClassNotFoundException {
        if (dataType == null) {
            throw new BOSException("no data type");
        }
        Class<?> c = TYPES.get(dataType.trim().toLowerCase());
        return c != null ? c : Class.forName(dataType.trim());
    }
}
