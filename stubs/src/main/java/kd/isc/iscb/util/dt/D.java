// Stand-in for the integration utility library: lenient value conversions.
package kd.isc.iscb.util.dt;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import kd.isc.iscb.util.dt.i.Hex;
import kd.isc.iscb.util.except.IscBizException;

public final class D {
    public static final Charset UTF_8 = StandardCharsets.UTF_8;

    private static final String[] TIME_FORMATS = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
            "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "HH:mm:ss" };

    private D() {
    }

    /** Text form; null, empty or blank give null. */
    public static String s(Object v) {
        if (v == null) {
            return null;
        }
        String s;
        if (v instanceof BigDecimal) {
            BigDecimal n = (BigDecimal) v;
            s = n.signum() == 0 ? "0" : n.scale() > 0 && n.stripTrailingZeros().scale() <= 0 ? n.stripTrailingZeros().toPlainString() : n.toPlainString();
        } else if (v instanceof Date) {
            s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        } else if (v instanceof byte[]) {
            s = Hex.encode((byte[]) v);
        } else if (v instanceof Clob) {
            try {
                Clob c = (Clob) v;
                s = c.getSubString(1, (int) c.length());
            } catch (Exception e) {
                throw e(e);
            }
        } else {
            s = v.toString();
        }
        return s.trim().length() == 0 ? null : s;
    }

    public static int i(Object v) {
        return (int) l(v);
    }

    public static long l(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1 : 0;
        }
        String s = s(v);
        if (s == null) {
            return 0;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return new BigDecimal(s.trim()).longValue();
        }
    }

    public static boolean x(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = s(v);
        if (s == null) {
            return false;
        }
        s = s.trim().toLowerCase();
        return s.equals("true") || s.equals("1") || s.equals("yes") || s.equals("y") || s.equals("on");
    }

    public static BigDecimal n(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v instanceof Number ? v.toString() : s(v);
        return s == null ? null : new BigDecimal(s.trim());
    }

    public static Timestamp t(Object v) {
        if (v instanceof Timestamp) {
            return (Timestamp) v;
        }
        if (v instanceof Date) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof Calendar) {
            return new Timestamp(((Calendar) v).getTimeInMillis());
        }
        if (v instanceof Number) {
            return new Timestamp(((Number) v).longValue());
        }
        String s = s(v);
        if (s == null) {
            return null;
        }
        s = s.trim();
        if (s.matches("-?\\d{9,}")) {
            return new Timestamp(Long.parseLong(s));
        }
        for (String f : TIME_FORMATS) {
            SimpleDateFormat df = new SimpleDateFormat(f);
            df.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = df.parse(s, pos);
            if (d != null && pos.getIndex() == s.length()) {
                return new Timestamp(d.getTime());
            }
        }
        throw new IscBizException("无法将“" + s + "”转换为时间", new ParseException(s, 0));
    }

    /** Unchecked form of any throwable: runtime as is, wrappers unpacked, others wrapped keeping their message. */
    public static RuntimeException e(Throwable t) {
        while ((t instanceof InvocationTargetException || t instanceof UndeclaredThrowableException || t instanceof ExecutionException)
                && t.getCause() != null) {
            t = t.getCause();
        }
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        return new IscBizException(t.getMessage() != null ? t.getMessage() : t.toString(), t);
    }

    public static List<Object> asList(Object... values) {
        return new ArrayList<Object>(Arrays.asList(values));
    }
}
