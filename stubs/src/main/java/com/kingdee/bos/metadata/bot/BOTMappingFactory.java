// Stand-in for the host server's BOTP mapping factory: mappings come from the metadata definition (plain, for running the connector here).
package com.kingdee.bos.metadata.bot;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.kingdee.bos.BOSException;
import com.kingdee.bos.Context;
import com.kingdee.bos.metadata.IMetaDataLoader;
import com.kingdee.bos.metadata.MetaDataLoaderFactory;
import com.kingdee.eas.common.EASBizException;

public final class BOTMappingFactory {
    private static final Pattern BY_NAME = Pattern.compile("(?is)\\s*where\\s+name\\s*=\\s*'((?:[^']|'')*)'\\s*");

    private BOTMappingFactory() {
    }

    public static IBOTMapping getLocalInstance(Context ctx) throws BOSException, EASBizException {
        final IMetaDataLoader loader = MetaDataLoaderFactory.getLocalMetaDataLoader(ctx);
        return new IBOTMapping() {
            public BOTMappingInfo getBOTMappingInfo(String oql) throws BOSException, EASBizException {
                Matcher m = BY_NAME.matcher(oql == null ? "" : oql);
                if (!m.matches()) {
                    throw new BOSException("unsupported BOTP mapping query: " + oql);
                }
                return found(loader.getBOTMapping(m.group(1).replace("''", "'")), oql);
            }

            public BOTMappingInfo getBOTMappingInfoById(String id) throws BOSException, EASBizException {
                return found(loader.getBOTMapping(id), id);
            }
        };
    }

    private static BOTMappingInfo found(BOTMappingInfo info, String key) throws BOSException {
        if (info == null) {
            throw new BOSException("BOTP mapping not found: " + key);
        }
        return info;
    }
}
