// Stand-in for the host workflow engine's data type titles (plain, for running the connector here).
package com.kingdee.bos.workflow.util;

import java.util.EnumMap;
import java.util.Map;

import com.kingdee.bos.workflow.define.DataType;

public final class DataTypeUtil {
    private static final Map<DataType, String> TITLES = new EnumMap<DataType, String>(DataType.class);

    static {
        String[] titles = {"字符串", "整数", "长整数", "布尔", "单精度数", "双精度数", "数值", "日期", "时间", "日期时间", "对象标识", "枚举", "对象"};
        for (DataType t : DataType.values()) {
            TITLES.put(t, titles[t.ordinal()]);
        }
    }

    private DataTypeUtil() {
    }

    public static String getName(DataType t) {
        return t == null ? null : TITLES.get(t);
    }
}
