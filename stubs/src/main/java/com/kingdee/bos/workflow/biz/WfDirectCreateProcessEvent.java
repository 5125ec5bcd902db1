// Stand-in for the host workflow engine's event that starts a given process definition for a bill.
package com.kingdee.bos.workflow.biz;

public class WfDirectCreateProcessEvent {
    private String boId;
    private String userId;
    private String procDefId;

    public String getBoId() {
        return boId;
    }

    public void setBoId(String boId) {
        this.boId = boId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getProcDefId() {
        return procDefId;
    }

    public void setProcDefId(String procDefId) {
        this.procDefId = procDefId;
    }
}
