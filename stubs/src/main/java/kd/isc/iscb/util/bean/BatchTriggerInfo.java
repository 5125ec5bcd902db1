// Stand-in for the integration utility library: JSON bean of the event bindings pushed by init_env.
package kd.isc.iscb.util.bean;

import java.util.List;

public class BatchTriggerInfo {
    private String iscHub;
    private List<EachTriggerInfo> triggers;

    public String getIscHub() {
        return iscHub;
    }

    public void setIscHub(String iscHub) {
        this.iscHub = iscHub;
    }

    public List<EachTriggerInfo> getTriggers() {
        return triggers;
    }

    public void setTriggers(List<EachTriggerInfo> triggers) {
        this.triggers = triggers;
    }
}
