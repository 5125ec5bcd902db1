// Stand-in for the host workflow engine's lookup of business events: the function operations that run an entity method.
package com.kingdee.bos.workflow.biz;

import java.util.ArrayList;
import java.util.List;

import com.kingdee.bos.BOSException;
import com.kingdee.bos.Context;
import com.kingdee.bos.metadata.IMetaDataLoader;
import com.kingdee.bos.metadata.MetaDataLoaderFactory;
import com.kingdee.bos.metadata.entity.EntityObjectInfo;
import com.kingdee.bos.metadata.function.FunctionObjectCollection;
import com.kingdee.bos.metadata.function.FunctionObjectInfo;
import com.kingdee.bos.metadata.function.OperationInfo;
import com.kingdee.bos.metadata.util.MetaDataLoader;
import com.kingdee.bos.workflow.WfException;

public final class EventUtils {
    private EventUtils() {
    }

    /** methodId is the method's inner id followed by the bostype of the entity the operation names. */
    public static BizEventMap.EventStructEntry[] getByMethod(Context ctx, String methodId) throws WfException {
        FunctionObjectCollection functions;
        try {
            functions = MetaDataLoader.getFunctions(ctx);
        } catch (BOSException e) {
            throw new WfException(e);
        }
        IMetaDataLoader loader = MetaDataLoaderFactory.getLocalMetaDataLoader(ctx);
        List<BizEventMap.EventStructEntry> found = new ArrayList<BizEventMap.EventStructEntry>();
        for (int i = 0; i < functions.size(); i++) {
            FunctionObjectInfo function = functions.get(i);
            for (int j = 0; j < function.getOperation().size(); j++) {
                OperationInfo op = function.getOperation().get(j);
                if (op.getEntityObjectRef() == null || op.getMethodRef() == null) {
                    continue;
                }
                EntityObjectInfo entity = loader.getEntity(op.getEntityObjectRef());
                if (entity != null && methodId.equals(op.getMethodRef().getInnerID() + entity.getType())) {
                    found.add(new BizEventMap.EventStructEntry(function.getFullName(), op.getName()));
                }
            }
        }
        return found.toArray(new BizEventMap.EventStructEntry[found.size()]);
    }
}
