/*
 * Contract for one initialization item: checkState reports the item's state in a data center and
 * init carries it out, both from the request data.
 */
package kd.isc.connector.eas;

import com.alibaba.fastjson.JSONObject;

import kd.isc.iscb.util.connector.InitResult;

/**
 * 初始化项（init_env / check_init_state）的检查与初始化
 */
public interface InitDataHandler {

    InitResult checkState(String dataCenter, JSONObject data);

    InitResult init(String dataCenter, JSONObject data);
}
