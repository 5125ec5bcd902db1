// Stand-in for the integration utility library: reflective instantiation by class name.
package kd.isc.iscb.util.misc;

import kd.isc.iscb.util.dt.D;

public final class ReflectionUtil {
    private ReflectionUtil() {
    }

    public static Object newInstance(String className) {
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            Class<?> c = cl == null ? Class.forName(className) : Class.forName(className, true, cl);
            return c.newInstance();
        } catch (Throwable e) {
            throw D.e(e);
        }
    }
}
