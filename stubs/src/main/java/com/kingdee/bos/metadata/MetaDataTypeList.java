// Stand-in for the host server's metadata kinds (singleton bostypes; plain, for running the connector here).
package com.kingdee.bos.metadata;

import com.kingdee.bos.util.BOSObjectType;

public final class MetaDataTypeList {
    public static final BOSObjectType ENTITY = BOSObjectType.create("00000E01");
    public static final BOSObjectType FACADE = BOSObjectType.create("00000F01");
    public static final BOSObjectType UIOBJECT = BOSObjectType.create("00000D01");
    public static final BOSObjectType FUNCTION = BOSObjectType.create("00000C01");

    private MetaDataTypeList() {
    }
}
