// Stand-in for the host server's UI object metadata reference (plain, for running the connector here).
package com.kingdee.bos.metadata.ui;

import java.io.Serializable;

public class UIObjectInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String pkg;
    private final String name;

    public UIObjectInfo(String pkg, String name) {
        this.pkg = pkg;
        this.name = name;
    }

    public String getPackage() {
        return pkg;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return pkg + "." + name;
    }
}
