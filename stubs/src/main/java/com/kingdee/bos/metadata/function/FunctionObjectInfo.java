// Stand-in for the host server's function metadata (a set of operations; plain, for running the connector here).
package com.kingdee.bos.metadata.function;

import com.kingdee.bos.metadata.MetaDataTypeList;
import com.kingdee.bos.metadata.bo.BusinessObjectInfo;

public class FunctionObjectInfo extends BusinessObjectInfo {
    private static final long serialVersionUID = 1L;
    private final OperationCollection operations = new OperationCollection();

    public FunctionObjectInfo(String fullName, String alias) {
        super(fullName, alias, null, MetaDataTypeList.FUNCTION, null);
    }

    public OperationCollection getOperation() {
        return operations;
    }
}
