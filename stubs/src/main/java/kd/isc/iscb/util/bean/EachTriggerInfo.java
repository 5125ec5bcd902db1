// Stand-in for the integration utility library: JSON bean of one event binding (events comma list, requires JSON text).
package kd.isc.iscb.util.bean;

import kd.isc.iscb.util.connector.EventBindingUtil.TriggerType;

public class EachTriggerInfo {
    private long triggerId;
    private String entity;
    private String events;
    private String requires;
    private TriggerType triggerType;

    public long getTriggerId() {
        return triggerId;
    }

    public void setTriggerId(long triggerId) {
        this.triggerId = triggerId;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getEvents() {
        return events;
    }

    public void setEvents(String events) {
        this.events = events;
    }

    public String getRequires() {
        return requires;
    }

    public void setRequires(String requires) {
        this.requires = requires;
    }

    public TriggerType getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(TriggerType triggerType) {
        this.triggerType = triggerType;
    }
}
