// Stand-in for the host server's metadata cache cleaner: tells listeners when the definition is reloaded (plain, for running the connector here).
package com.kingdee.bos.dao.xml.impl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MetadataCleaner {
    private static final List<MetadataClearListener> LISTENERS = new CopyOnWriteArrayList<MetadataClearListener>();

    private MetadataCleaner() {
    }

    public static void registerListener(MetadataClearListener listener) {
        LISTENERS.add(listener);
    }

    public static void clearAll() {
        for (MetadataClearListener l : LISTENERS) {
            l.clearAll();
        }
    }

    public static void clear(String key) {
        for (MetadataClearListener l : LISTENERS) {
            l.clear(key);
        }
    }
}
