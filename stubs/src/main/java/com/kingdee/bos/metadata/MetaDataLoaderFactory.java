// Stand-in for the host server's metadata loader factory: one loader per data center over standin/metadata.json (plain, for running the connector here).
package com.kingdee.bos.metadata;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.kingdee.bos.Context;
import com.kingdee.bos.dao.xml.impl.MetadataCleaner;

public final class MetaDataLoaderFactory {
    static final String DEFINITION = "standin/metadata.json";
    private static final Map<String, IMetaDataLoader> LOADERS = new ConcurrentHashMap<String, IMetaDataLoader>();

    private MetaDataLoaderFactory() {
    }

    public static IMetaDataLoader getMetaDataLoader(Context ctx) {
        String dc = ctx.getAIS() == null ? "" : ctx.getAIS();
        IMetaDataLoader loader = LOADERS.get(dc);
        if (loader == null) {
            synchronized (LOADERS) {
                loader = LOADERS.get(dc);
                if (loader == null) {
                    loader = new JsonMetaDataLoader(DEFINITION);
                    LOADERS.put(dc, loader);
                }
            }
        }
        return loader;
    }

    public static IMetaDataLoader getLocalMetaDataLoader(Context ctx) {
        return getMetaDataLoader(ctx);
    }

    /** Drops the loaded definitions (read again on next use) and tells the metadata cache listeners. */
    public static void reload() {
        LOADERS.clear();
        MetadataCleaner.clearAll();
    }
}
