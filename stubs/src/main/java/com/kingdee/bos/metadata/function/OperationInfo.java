// Stand-in for the host server's function operation metadata (plain, for running the connector here).
package com.kingdee.bos.metadata.function;

import java.io.Serializable;

import com.kingdee.bos.metadata.IMetaDataPK;
import com.kingdee.bos.metadata.bo.MethodInfo;
import com.kingdee.bos.metadata.ui.UIActionInfo;

public class OperationInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final String alias;
    private final IMetaDataPK entityObjectRef;
    private final MethodInfo methodRef;
    private final IMetaDataPK facadeObjectRef;
    private final UIActionInfo uiActionRef;

    public OperationInfo(String name, String alias, IMetaDataPK entityObjectRef, MethodInfo methodRef,
            IMetaDataPK facadeObjectRef, UIActionInfo uiActionRef) {
        this.name = name;
        this.alias = alias;
        this.entityObjectRef = entityObjectRef;
        this.methodRef = methodRef;
        this.facadeObjectRef = facadeObjectRef;
        this.uiActionRef = uiActionRef;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public IMetaDataPK getEntityObjectRef() {
        return entityObjectRef;
    }

    /** The entity method this operation runs (entity operations only). */
    public MethodInfo getMethodRef() {
        return methodRef;
    }

    public IMetaDataPK getFacadeObjectRef() {
        return facadeObjectRef;
    }

    public UIActionInfo getUiActionRef() {
        return uiActionRef;
    }

    public String toString() {
        return name;
    }
}
