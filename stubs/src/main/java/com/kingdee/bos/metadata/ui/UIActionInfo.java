// Stand-in for the host server's UI action reference of a function operation (plain, for running the connector here).
package com.kingdee.bos.metadata.ui;

import java.io.Serializable;

public class UIActionInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String actionRefName;
    private final String uiStatus;
    private final UIObjectInfo uiObject;

    public UIActionInfo(String actionRefName, String uiStatus, UIObjectInfo uiObject) {
        this.actionRefName = actionRefName;
        this.uiStatus = uiStatus;
        this.uiObject = uiObject;
    }

    public String getActionRefName() {
        return actionRefName;
    }

    public String getUIStatus() {
        return uiStatus;
    }

    public UIObjectInfo getUIObjectRef() {
        return uiObject;
    }
}
