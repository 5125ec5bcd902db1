// Stand-in for the host workflow engine's metadata-to-workflow type mapping (plain, for running the connector here).
package com.kingdee.bos.workflow.util;

import com.kingdee.bos.workflow.define.DataType;

public final class TypeUtil {
    private TypeUtil() {
    }

    public static DataType convertMDataTypeToDataType(com.kingdee.bos.metadata.entity.DataType t) {
        if (t == null) {
            return DataType.OBJECT;
        }
        switch (t) {
            case STRING: return DataType.STRING;
            case INTEGER: return DataType.INTEGER;
            case LONG: return DataType.LONG;
            case BOOLEAN: return DataType.BOOLEAN;
            case FLOAT: return DataType.FLOAT;
            case DOUBLE: return DataType.DOUBLE;
            case DECIMAL: return DataType.DECIMAL;
            case DATE: return DataType.DATE;
            case TIME: return DataType.TIME;
            case TIMESTAMP: return DataType.DATETIME;
            case BOID: return DataType.BOID;
            case ENUM: return DataType.ENUM;
            default: return DataType.OBJECT;
        }
    }
}
