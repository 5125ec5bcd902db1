// Stand-in for the host server's metadata type reference (plain, for running the connector here).
package com.kingdee.bos.metadata.bo;

import java.io.Serializable;

public class TypeReference implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String baseType;
    private final String dataType;

    /** baseType: Java type name ("x.Y" or "x.Y[]" or "void"); dataType: the data-type name shown to callers. */
    public TypeReference(String baseType, String dataType) {
        this.baseType = baseType;
        this.dataType = dataType == null ? baseType : dataType;
    }

    public String getBaseType() {
        return baseType;
    }

    public TypeReference getArrayElementType() {
        if (!baseType.endsWith("[]")) {
            return null;
        }
        String e = baseType.substring(0, baseType.length() - 2);
        return new TypeReference(e, e.substring(e.lastIndexOf('.') + 1));
    }

    public boolean isVoidType() {
        return "void".equals(baseType);
    }

    public String toString() {
        return dataType;
    }
}
