// Stand-in for the host server's backported collection helpers (delegates to java.util.Collections).
package com.kingdee.bos.util.backport;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class Collections {
    private Collections() {
    }

    public static <T> void sort(List<T> list, Comparator<? super T> c) {
        java.util.Collections.sort(list, c);
    }

    public static <T> List<T> emptyList() {
        return java.util.Collections.emptyList();
    }

    public static <K, V> Map<K, V> synchronizedMap(Map<K, V> m) {
        return java.util.Collections.synchronizedMap(m);
    }
}
