// Stand-in for the host server's entity relationship metadata (plain, for running the connector here).
package com.kingdee.bos.metadata.entity;

import java.io.Serializable;

public class RelationshipInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final EntityObjectInfo client;
    private final EntityObjectInfo supplier;
    private final CardinalityType supplierCardinality;

    public RelationshipInfo(EntityObjectInfo client, EntityObjectInfo supplier, CardinalityType supplierCardinality) {
        this.client = client;
        this.supplier = supplier;
        this.supplierCardinality = supplierCardinality;
    }

    public CardinalityType getSupplierCardinality() {
        return supplierCardinality;
    }

    public EntityObjectInfo getSupplierObject() {
        return supplier;
    }

    public EntityObjectInfo getClientObject() {
        return client;
    }

    /** A reference joins on the supplier's id; entries on the entry's link back to its header. */
    public PropertyInfo getSupplierProperty() {
        if (!CardinalityType.isUnbounded(supplierCardinality)) {
            return supplier.getPropertyByNameRuntime("id");
        }
        for (PropertyInfo p : supplier.getProperties()) {
            if (p instanceof LinkPropertyInfo && ((LinkPropertyInfo) p).getRelationship() == this) {
                return p;
            }
        }
        return null;
    }

    public String toString() {
        return client + "->" + supplier;
    }
}
