// Stand-in for the integration utility library: a column value type (canonical value, JDBC bind value, name).
package kd.isc.iscb.util.dt;

import java.sql.Time;
import java.sql.Timestamp;

import kd.isc.iscb.util.dt.i.Hex;

public abstract class DataType {
    private final String name;

    protected DataType(String name) {
        this.name = name;
    }

    /** The canonical Java value of v (null stays null). */
    public abstract Object narrow(Object v);

    /** The JDBC bind value of a canonical value. */
    public Object forSave(Object v) {
        return v;
    }

    @Override
    public String toString() {
        return name;
    }

    public static final DataType STRING = new DataType("string") {
        public Object narrow(Object v) {
            return v instanceof String ? v : D.s(v);
        }
    };
    public static final DataType INTEGER = new DataType("integer") {
        public Object narrow(Object v) {
            return D.s(v) == null && !(v instanceof Number) ? null : (Object) D.i(v);
        }
    };
    public static final DataType LONG = new DataType("long") {
        public Object narrow(Object v) {
            return D.s(v) == null && !(v instanceof Number) ? null : (Object) D.l(v);
        }
    };
    public static final DataType BIG_DECIMAL = new DataType("BigDecimal") {
        public Object narrow(Object v) {
            return D.n(v);
        }
    };
    public static final DataType DOUBLE = new DataType("double") {
        public Object narrow(Object v) {
            return v instanceof Number ? (Object) ((Number) v).doubleValue() : D.s(v) == null ? null : (Object) Double.parseDouble(D.s(v).trim());
        }
    };
    public static final DataType BOOLEAN = new DataType("boolean") {
        public Object narrow(Object v) {
            return D.s(v) == null && !(v instanceof Boolean) ? null : (Object) D.x(v);
        }
    };
    public static final DataType DATETIME = new DataType("datetime") {
        public Object narrow(Object v) {
            return D.t(v);
        }
    };
    public static final DataType DATE = new DataType("date") {
        public Object narrow(Object v) {
            Timestamp t = D.t(v);
            return t == null ? null : new java.sql.Date(t.getTime());
        }
    };
    public static final DataType TIME = new DataType("time") {
        public Object narrow(Object v) {
            Timestamp t = D.t(v);
            return t == null ? null : new Time(t.getTime());
        }
    };
    /** Binary values travel as lowercase hex text and are bound as bytes. */
    public static final DataType BINARY = new DataType("binary") {
        public Object narrow(Object v) {
            if (v instanceof java.sql.Blob) {
                try {
                    java.sql.Blob b = (java.sql.Blob) v;
                    return Hex.encode(b.getBytes(1, (int) b.length()));
                } catch (Exception e) {
                    throw D.e(e);
                }
            }
            return v instanceof byte[] ? Hex.encode((byte[]) v) : D.s(v);
        }

        public Object forSave(Object v) {
            return v instanceof String ? Hex.decode((String) v) : v;
        }
    };
}
