// Stand-in for the integration utility library: string helpers.
package kd.isc.iscb.util.misc;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class StringUtil {
    private StringUtil() {
    }

    public static String toString(Throwable t) {
        if (t == null) {
            return null;
        }
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        return w.toString();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }
}
