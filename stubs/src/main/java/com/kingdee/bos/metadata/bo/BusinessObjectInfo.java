// Stand-in for the host server's business object metadata (base of entities, facades, functions; plain, for running the connector here).
package com.kingdee.bos.metadata.bo;

import java.io.Serializable;

import com.kingdee.bos.util.BOSObjectType;

public class BusinessObjectInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String fullName;
    private final String alias;
    private final BOSObjectType type;
    private final BOSObjectType kind;
    private final BusinessObjectInfo parent;
    private final MethodCollection methods = new MethodCollection();

    protected BusinessObjectInfo(String fullName, String alias, BOSObjectType type, BOSObjectType kind,
            BusinessObjectInfo parent) {
        this.fullName = fullName;
        this.alias = alias;
        this.type = type;
        this.kind = kind;
        this.parent = parent;
    }

    public BOSObjectType getType() {
        return type;
    }

    public BOSObjectType getBOSType() {
        return kind;
    }

    public String getName() {
        return fullName.substring(fullName.lastIndexOf('.') + 1);
    }

    public String getAlias() {
        return alias;
    }

    public String getFullName() {
        return fullName;
    }

    public String getRealFullName() {
        return fullName;
    }

    public BusinessObjectInfo getParent() {
        return parent;
    }

    /** Own methods only (the loader fills it). */
    public MethodCollection getMethods() {
        return methods;
    }

    /** Own methods first, then inherited ones not overridden (same name and parameter count). */
    public MethodCollection getAllMethods() {
        MethodCollection all = new MethodCollection();
        for (BusinessObjectInfo o = this; o != null; o = o.parent) {
            for (MethodInfo m : o.methods) {
                if (!overridden(all, m)) {
                    all.add(m);
                }
            }
        }
        return all;
    }

    private static boolean overridden(MethodCollection all, MethodInfo m) {
        for (MethodInfo x : all) {
            if (x.getName().equals(m.getName()) && x.getParameters().size() == m.getParameters().size()) {
                return true;
            }
        }
        return false;
    }

    public MethodCollection getAllMethodsRuntime() {
        return getAllMethods();
    }

    public MethodInfo getInheritedMethodByID(String innerId) {
        for (BusinessObjectInfo o = this; o != null; o = o.parent) {
            for (MethodInfo m : o.methods) {
                if (m.getInnerID().equals(innerId)) {
                    return m;
                }
            }
        }
        return null;
    }

    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && fullName.equals(((BusinessObjectInfo) o).fullName);
    }

    public int hashCode() {
        return fullName.hashCode();
    }

    public String toString() {
        return fullName;
    }
}
