// Stand-in for the host server's facade metadata (plain, for running the connector here).
package com.kingdee.bos.metadata.facade;

import com.kingdee.bos.metadata.MetaDataTypeList;
import com.kingdee.bos.metadata.bo.BusinessObjectInfo;
import com.kingdee.bos.util.BOSObjectType;

public class FacadeInfo extends BusinessObjectInfo {
    private static final long serialVersionUID = 1L;
    private final String implClassName;

    public FacadeInfo(String fullName, String alias, BOSObjectType type, String implClassName) {
        super(fullName, alias, type, MetaDataTypeList.FACADE, null);
        this.implClassName = implClassName;
    }

    /** The class that implements the facade's methods (instantiated by BOSObjectFactory). */
    public String getImplClassName() {
        return implClassName;
    }
}
