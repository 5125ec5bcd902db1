// Stand-in for the host workflow engine's process instance value (a row of T_WFR_PROCINST).
package com.kingdee.bos.workflow;

import java.io.Serializable;
import java.sql.Timestamp;

public class ProcessInstInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String procInstId;
    private final String procDefId;
    private final String state;
    private final Timestamp createdTime;

    public ProcessInstInfo(String procInstId, String procDefId, String state, Timestamp createdTime) {
        this.procInstId = procInstId;
        this.procDefId = procDefId;
        this.state = state;
        this.createdTime = createdTime;
    }

    public String getProcInstId() {
        return procInstId;
    }

    public String getProcDefId() {
        return procDefId;
    }

    public String getState() {
        return state;
    }

    public Timestamp getCreatedTime() {
        return createdTime;
    }
}
