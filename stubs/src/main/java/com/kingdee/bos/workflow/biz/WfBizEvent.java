// Stand-in for the host workflow engine's business event (a bill operation that may start a process).
package com.kingdee.bos.workflow.biz;

import java.util.HashMap;
import java.util.Map;

public class WfBizEvent {
    private String boundBoId;
    private String boId;
    private String userId;
    private final Map<String, Object> extendProperties = new HashMap<String, Object>();
    private String funcName;
    private String operationName;
    private String eventName;

    public String getBoundBoId() {
        return boundBoId;
    }

    public void setBoundBoId(String boundBoId) {
        this.boundBoId = boundBoId;
    }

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

    public Map<String, Object> getExtendProperties() {
        return extendProperties;
    }

    public void setExtendProperties(Map<String, Object> props) {
        extendProperties.clear();
        if (props != null) {
            extendProperties.putAll(props);
        }
    }

    public void putExtendProperty(String key, Object value) {
        extendProperties.put(key, value);
    }

    public String getFuncName() {
        return funcName;
    }

    public void setFuncName(String funcName) {
        this.funcName = funcName;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }
}
