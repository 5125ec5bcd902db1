// Stand-in for the host server's metadata primary key: package + name, equal by value (plain, for running the connector here).
package com.kingdee.bos.metadata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONAware;

public class MetaDataPK implements IMetaDataPK, JSONAware {
    private static final long serialVersionUID = 1L;
    private final String pkg;
    private final String name;

    private MetaDataPK(String pkg, String name) {
        this.pkg = pkg == null ? "" : pkg;
        this.name = name;
    }

    public static MetaDataPK create(String fullNameOrInnerId) {
        int i = fullNameOrInnerId.lastIndexOf('.');
        return new MetaDataPK(i < 0 ? "" : fullNameOrInnerId.substring(0, i), fullNameOrInnerId.substring(i + 1));
    }

    public static MetaDataPK create(String pkg, String name) {
        return new MetaDataPK(pkg, name);
    }

    public String getPackage() {
        return pkg;
    }

    public String getName() {
        return name;
    }

    public boolean equals(Object o) {
        return o instanceof MetaDataPK && toString().equals(o.toString());
    }

    public int hashCode() {
        return toString().hashCode();
    }

    public String toString() {
        return pkg.length() == 0 ? name : pkg + "." + name;
    }

    public String toJSONString() {
        return JSON.toJSONString(toString());
    }
}
