// Stand-in for the integration utility library: JSON text <-> Map/List trees (fastjson, key order kept).
package kd.isc.iscb.util.misc;

import java.io.IOException;
import java.io.Reader;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ValueFilter;

import kd.isc.iscb.util.except.IscBizException;

public final class Json {
    private Json() {
    }

    /** Host objects (ids, types) are written as their text form rather than as beans. */
    private static final ValueFilter HOST_AS_TEXT = new ValueFilter() {
        @Override
        public Object process(Object object, String name, Object value) {
            if (value != null && value.getClass().getName().startsWith("com.kingdee.")) {
                return value.toString();
            }
            return value;
        }
    };

    public static Object toObject(String text) {
        if (text == null) {
            return null;
        }
        return JSON.parse(text, Feature.OrderedField);
    }

    public static Object toObject(Reader reader) {
        try {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[4096];
            for (int n = reader.read(buf); n >= 0; n = reader.read(buf)) {
                sb.append(buf, 0, n);
            }
            return toObject(sb.toString());
        } catch (IOException e) {
            throw new IscBizException("读取JSON失败：" + e.getMessage(), e);
        }
    }

    public static String toString(Object value) {
        return JSON.toJSONString(value, new SerializeFilter[] { HOST_AS_TEXT }, SerializerFeature.DisableCircularReferenceDetect,
                SerializerFeature.WriteMapNullValue);
    }
}
