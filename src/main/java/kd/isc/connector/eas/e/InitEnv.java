/*
 * Serves "init_env" by decrypting the "encryptData" parameter with the data center's deploy key
 * and parsing it as a JSON object. Each top-level entry goes to the init handler chosen by its
 * key, and the results are collected per key and returned as a JSON string. ACL.init and the
 * members-cache clear run only after every handler has finished, so an exception from any handler
 * skips both.
 */
package kd.isc.connector.eas.e;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.isc.connector.eas.ACL;
import kd.isc.connector.eas.ClearCacheUtil;
import kd.isc.connector.eas.EasContext;
import kd.isc.connector.eas.EasContextFactory;
import kd.isc.connector.eas.InitDataUtil;
import kd.isc.iscb.util.connector.InitResult;
import kd.isc.iscb.util.connector.server.AbstractCommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.dt.D;

public class InitEnv extends AbstractCommandExecutor{

	@Override
	public String getCommand() {
		return "init_env";
	}
	
	@Override
	protected Object exec(ConnectorContext ctx, Map<String, Object> params) {
		EasContext easContext = (EasContext) ctx;
		
		String dataCenter = easContext.getDataCenter(); 
		
		String key = EasContextFactory.getDeployKey(dataCenter);
		String data = ACL.decrypt(D.s(params.get("encryptData")),key);
		
		JSONObject json = JSON.parseObject(data);
		
		Map<String,InitResult> result = new HashMap<String, InitResult>();
		for(Iterator<String> iter = json.keySet().iterator(); iter.hasNext();){
			String item = iter.next();
			
			// The key picks the handler, and the entry's value, read as a nested JSON object, is
			// that handler's input for this data center.
			result.put(item, InitDataUtil.getHandler(item).init(dataCenter, json.getJSONObject(item)));
		}
		ACL.init(dataCenter);
		ClearCacheUtil.clearMembersCache(easContext.getProtocal(),dataCenter, easContext.getQueryString());
		return JSON.toJSONString(result);
	}

}
