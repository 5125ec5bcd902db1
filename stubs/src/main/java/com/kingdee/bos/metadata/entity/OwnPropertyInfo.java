// Stand-in for the host server's own (non-link) property metadata (plain, for running the connector here).
package com.kingdee.bos.metadata.entity;

import com.kingdee.bos.metadata.data.ColumnInfo;
import com.kingdee.bos.metadata.resource.BizEnumInfo;

public class OwnPropertyInfo extends PropertyInfo {
    private static final long serialVersionUID = 1L;
    private final DataType dataType;
    private final BizEnumInfo enumType;

    public OwnPropertyInfo(String name, String alias, ColumnInfo column, DataType dataType, BizEnumInfo enumType) {
        super(name, alias, column);
        this.dataType = dataType;
        this.enumType = enumType;
    }

    public boolean isMultilingual() {
        return getMappingField() != null && getMappingField().isMultilingual();
    }

    public DataType getDataType() {
        return dataType;
    }

    public BizEnumInfo getEnumType() {
        return enumType;
    }

    public String getMetaDataRef() {
        return enumType == null ? null : enumType.getFullName();
    }
}
