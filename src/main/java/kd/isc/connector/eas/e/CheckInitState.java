/*
 * Reports the state of initialization items for the "check_init_state" command. The encryptData
 * parameter is decrypted with the deploy key of the context's data center and parsed as a JSON
 * object. Each top-level key names an item, and the handler for that item checks the item's nested
 * object. The results are returned as a JSON string keyed by the same item names.
 */
package kd.isc.connector.eas.e;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.isc.connector.eas.ACL;
import kd.isc.connector.eas.EasContext;
import kd.isc.connector.eas.EasContextFactory;
import kd.isc.connector.eas.InitDataUtil;
import kd.isc.iscb.util.connector.InitResult;
import kd.isc.iscb.util.connector.server.AbstractCommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.dt.D;

public class CheckInitState extends AbstractCommandExecutor {

	@Override
	public String getCommand() {
		return "check_init_state";
	}

	@Override
	protected Object exec(ConnectorContext ctx, Map<String, Object> params) {
		EasContext easContext = (EasContext)ctx;
		String dataCenter = easContext.getDataCenter();
		// The key is derived from this context's data center, so the payload must be encrypted
		// with the key of the data center it is sent to.
		String key = EasContextFactory.getDeployKey(dataCenter);
		String data = ACL.decrypt(D.s(params.get("encryptData")), key);
		JSONObject json = JSON.parseObject(data);
		Map<String, InitResult> result = new HashMap<String,InitResult>();
		for (Iterator<String> iter = json.keySet().iterator(); iter.hasNext();) {
			String item = iter.next();
			// Every top-level value is read with getJSONObject, so each item's settings must be a
			// JSON object.
			result.put(item, InitDataUtil.getHandler(item).checkState(dataCenter, json.getJSONObject(item)));
		}
		return JSON.toJSONString(result);
	}

}
