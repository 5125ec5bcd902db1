// Stand-in for the host server's entity metadata (plain, for running the connector here).
package com.kingdee.bos.metadata.entity;

import com.kingdee.bos.metadata.MetaDataTypeList;
import com.kingdee.bos.metadata.bo.BusinessObjectInfo;
import com.kingdee.bos.metadata.data.TableInfo;
import com.kingdee.bos.metadata.event.EventCollection;
import com.kingdee.bos.util.BOSObjectType;

public class EntityObjectInfo extends BusinessObjectInfo {
    private static final long serialVersionUID = 1L;
    private final boolean isAbstract;
    private final TableInfo table;
    private final String objectValueClass;
    private final String collectionClass;
    private final PropertyCollection properties = new PropertyCollection();
    private final EventCollection events = new EventCollection();

    public EntityObjectInfo(String fullName, String alias, BOSObjectType type, EntityObjectInfo parent, boolean isAbstract,
            String tableName, String objectValueClass, String collectionClass) {
        super(fullName, alias, type, MetaDataTypeList.ENTITY, parent);
        this.isAbstract = isAbstract;
        this.table = tableName == null ? null : new TableInfo(tableName);
        this.objectValueClass = objectValueClass != null || parent == null ? objectValueClass : parent.objectValueClass;
        this.collectionClass = collectionClass != null || parent == null ? collectionClass : parent.collectionClass;
    }

    public EntityObjectInfo getParent() {
        return (EntityObjectInfo) super.getParent();
    }

    public boolean isAbstract() {
        return isAbstract;
    }

    public TableInfo getTable() {
        return table;
    }

    /** Own properties only (the loader fills it). */
    public PropertyCollection getProperties() {
        return properties;
    }

    /** Inherited properties first (id, number, ...), then own ones; an own property hides an inherited one of the same name. */
    public PropertyCollection getInheritedNoDuplicatedProperties() {
        PropertyCollection all = getParent() == null ? new PropertyCollection() : getParent().getInheritedNoDuplicatedProperties();
        for (PropertyInfo p : properties) {
            for (int i = all.size() - 1; i >= 0; i--) {
                if (all.get(i).getName().equals(p.getName())) {
                    all.remove(i);
                }
            }
            all.add(p);
        }
        return all;
    }

    public PropertyInfo getPropertyByNameRuntime(String name) {
        for (EntityObjectInfo e = this; e != null; e = e.getParent()) {
            for (PropertyInfo p : e.properties) {
                if (p.getName().equals(name)) {
                    return p;
                }
            }
        }
        return null;
    }

    public String getObjectValueClass() {
        return objectValueClass;
    }

    public Class getObjectCollectionClazzRuntime() {
        try {
            return Class.forName(collectionClass);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getBusinessImplName() {
        return objectValueClass.endsWith("Info") ? objectValueClass.substring(0, objectValueClass.length() - 4) : objectValueClass;
    }

    public EventCollection getEvents() {
        return events;
    }

    public String getDisplayName() {
        return getAlias() != null ? getAlias() : getName();
    }
}
