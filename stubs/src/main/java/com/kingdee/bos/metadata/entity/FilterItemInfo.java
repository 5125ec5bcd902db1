// Stand-in for the host server's filter condition (plain, for running the connector here).
package com.kingdee.bos.metadata.entity;

import java.io.Serializable;

import com.kingdee.bos.metadata.query.util.CompareType;

public class FilterItemInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String propertyName;
    private Object compareValue;
    private CompareType compareType = CompareType.EQUALS;

    public FilterItemInfo() {
    }

    public FilterItemInfo(String prop, Object value) {
        this(prop, value, CompareType.EQUALS);
    }

    public FilterItemInfo(String prop, Object value, CompareType type) {
        propertyName = prop;
        compareValue = value;
        compareType = type;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String p) {
        propertyName = p;
    }

    public Object getCompareValue() {
        return compareValue;
    }

    public void setCompareValue(Object v) {
        compareValue = v;
    }

    public CompareType getCompareType() {
        return compareType;
    }

    public void setCompareType(CompareType t) {
        compareType = t;
    }

    public String toString() {
        return propertyName + " " + compareType.toSql() + " " + compareValue;
    }
}
