// Stand-in for the host server's link (reference or entries) property metadata (plain, for running the connector here).
package com.kingdee.bos.metadata.entity;

import com.kingdee.bos.metadata.data.ColumnInfo;

public class LinkPropertyInfo extends PropertyInfo {
    private static final long serialVersionUID = 1L;
    private final RelationshipInfo relationship;

    public LinkPropertyInfo(String name, String alias, ColumnInfo column, RelationshipInfo relationship) {
        super(name, alias, column);
        this.relationship = relationship;
    }

    public RelationshipInfo getRelationship() {
        return relationship;
    }
}
