/*
 * Compares the event bindings described by a JSON batch, which holds a hub id and a list of
 * triggers, with the rows of T_ISCB_CON_EVT_BND, and rebuilds the table when they differ.
 * checkState first compares counts, then walks both lists pair by pair, with the rows sorted by
 * trigger id, and stops at the first difference. init runs checkState and, only on NEED_INIT,
 * deletes every row, saves each trigger and reloads EventBindingCache from the same connection.
 */
package kd.isc.connector.eas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.kingdee.bos.BOSException;
import com.kingdee.bos.service.job.util.DbConnector;
import com.kingdee.bos.service.job.util.SQL;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.bean.BatchTriggerInfo;
import kd.isc.iscb.util.bean.EachTriggerInfo;
import kd.isc.iscb.util.connector.EventBindingCache;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.InitResult;
import kd.isc.iscb.util.connector.InitStatus;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * <p>事件绑定</p>
 * <p>checkState:对比方案和映射关系</p>
 * <p>checkTriggerContent:对比触发器的内容</p>
 * <p>init:需要初始化时调用initEventListeners,清空事件绑定表并重新注册</p>
 */
public class BindingHandler implements InitDataHandler {
	

	@Override
	public InitResult checkState(String dataCenter, JSONObject jsonObject) {
		InitResult result = new InitResult(InitStatus.NEED_NOT_INIT, null);
		
		BatchTriggerInfo batchTrigger=JSON.toJavaObject(jsonObject, BatchTriggerInfo.class);
		List<EachTriggerInfo> iscTriggers=batchTrigger.getTriggers();//获取苍穹方案数据
		
		String sql="select * from T_ISCB_CON_EVT_BND order by ftrigger_id";
		// The pairwise check assumes the JSON triggers are also in ascending id order: JSON ids
		// [2,1] against rows [1,2] report an order mismatch and force initialization.
		ArrayList<?>easTriggers=executeQuery(dataCenter,sql);//因为是一条条对比，所以id排序
		
			if(iscTriggers.size()!=easTriggers.size()) {//多余的会在后面被删除，少的会被直接添加
				//当前与eas的事件绑定记录不相等
				setTriggerCountNotMatched(result);
			}else{
				//当前与eas触发器的内容
				checkTriggerContent(result, batchTrigger, iscTriggers, easTriggers);
			}
		
		return result;
	}

	/**
	 * For each pair the checks run in a fixed order (hub, trigger id, events, required fields),
	 * only the first failing check is recorded, and the loop ends as soon as the status leaves
	 * NEED_NOT_INIT.
	 */
	private void checkTriggerContent(InitResult result, BatchTriggerInfo batchTrigger,
			List<EachTriggerInfo> iscTriggers, ArrayList<?> easTriggers) {
		for (int i = 0; i < iscTriggers.size(); i++) {
			EachTriggerInfo eachTriggerInfo=iscTriggers.get(i);												
			@SuppressWarnings("unchecked")
			Map<String, Object> record = (Map<String, Object>) easTriggers.get(i);
			
			if(!D.s(record.get("fisc_hub")).equals(batchTrigger.getIscHub())) {//有不同租户的事件绑定,当前与eas的事件绑定记录
				setIscHubDismatched(result);
			}else if(eachTriggerInfo.getTriggerId()!=D.l(record.get("ftrigger_id"))) {//当前与eas的事件绑定记录的id顺序

				setTriggerOrderDismatched(result);
			}else if(!eachTriggerInfo.getEvents().equals(record.get("fevents"))){//当前与eas的事件绑定记录的事件方案不匹配
				
				// When the events differ only in spaces, the required fields of that pair are compared next.
				setTriggerEventsDismatched(result, eachTriggerInfo, record);
			}else {//两边的数据字段不一致
				setTriggerDataRequiresDismatched(result, eachTriggerInfo, record);
			}
			if(result.getStatus()!=InitStatus.NEED_NOT_INIT) {
				break;
			}
		}
	}

	private void setTriggerDataRequiresDismatched(InitResult result, EachTriggerInfo eachTriggerInfo,
			Map<String, Object> record) {
		// The two required-field strings are compared through their MD5 hashes, so any textual
		// difference, including spacing or key order in the JSON text, counts as a mismatch.
		String easMd5 = Hash.md5((String)record.get("frequired_fields"));
		String iscMd5 = Hash.md5(eachTriggerInfo.getRequires());
		if(!easMd5.equals(iscMd5)) {
			result.setStatus(InitStatus.NEED_INIT);
			result.setErrorStack("id为"+eachTriggerInfo.getTriggerId()+"的事件启动方案的源字段不一致,eas的为 "+record.get("frequired_fields")+",苍穹的为"+eachTriggerInfo.getRequires());
		}
	}

	private void setTriggerEventsDismatched(InitResult result, EachTriggerInfo eachTriggerInfo,
			Map<String, Object> record) {
		// For example, "save, submit" and "save,submit" become equal once spaces are removed.
		String dbEvts = D.s(record.get("fevents")).replace(" ", "");
		if (!eachTriggerInfo.getEvents().replace(" ", "").equals(dbEvts)) {
			result.setStatus(InitStatus.NEED_INIT);
			result.setErrorStack("id为" + eachTriggerInfo.getTriggerId() + "的事件启动方案两边的监听的事件不一致");
		} else {
			setTriggerDataRequiresDismatched(result, eachTriggerInfo, record);
		}
	}

	private void setTriggerOrderDismatched(InitResult result) {
		result.setStatus(InitStatus.NEED_INIT);
		result.setErrorStack("两边事件触发id排序后不一致，需初始化");
	}

	private void setIscHubDismatched(InitResult result) {
		result.setStatus(InitStatus.NEED_INIT);
		result.setErrorStack("存在不属于该苍穹的事件绑定数据，需初始化");
	}

	private void setTriggerCountNotMatched(InitResult result) {
		result.setStatus(InitStatus.NEED_INIT);
		result.setErrorStack("苍穹与eas事件绑定的个数不相等，需初始化");
	}

	/**
	 * Wraps BOSException in DatabaseError.SQL_QUERY_FAILURE; checkTriggerContent reads each
	 * returned row as a map keyed by column name.
	 */
	private ArrayList<?> executeQuery(String dataCenter, String sql) {
		try {
			return SQL.executeQuery(dataCenter, sql);
		} catch (BOSException e) {
			throw DatabaseError.SQL_QUERY_FAILURE.wrap(e);
		}
	}

	@Override
	public InitResult init(String dataCenter, JSONObject jsonObject) {
		InitResult result = new InitResult(InitStatus.NEED_NOT_INIT, null);
		try {
			InitResult checkResult = checkState(dataCenter, jsonObject);
			if (checkResult.getStatus() == InitStatus.NEED_INIT) {
				// The table is rebuilt from the JSON only when the check reported a difference;
				// otherwise the result stays NEED_NOT_INIT.
				initEventListeners(dataCenter, jsonObject);
				result.setStatus(InitStatus.INIT_COMPLETE);
			}
		} catch (Throwable e) {
			result.setStatus(InitStatus.INIT_ERROR);
			result.setErrorStack(StringUtil.toString(e));
		}
		return result;
	}


	/**
	 * 注册事件
	 * 
	 * @param dataCenter 数据中心名
	 * @param jsonObject JSON串
	 */
	private void initEventListeners(String dataCenter, JSONObject jsonObject) throws BOSException {
		// All rows are deleted before the triggers are saved on the same connection, and the cache
		// is reloaded afterwards so that it sees only the new rows.
		BatchTriggerInfo batchTrigger=JSON.toJavaObject(jsonObject, BatchTriggerInfo.class);
		// 注册监听事件
		Connection cn = DbConnector.getConnection(dataCenter);
		try {

			// 删除所有旧的定义
			{
				String sql = "delete from T_ISCB_CON_EVT_BND";
				DbUtil.executeUpdate(cn, sql);
			}
			saveTriggerInfo(batchTrigger,cn);
			EventBindingCache.init(dataCenter, cn);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * 保存触发器关联信息，按照触发顺序
	 * 
	 *  <p>触发器注册存储到EAS后台相关系统中</p>
	 *  
	 */
	public void  saveTriggerInfo(BatchTriggerInfo batchTrigger, Connection cn) {

		List<EachTriggerInfo> triggers = batchTrigger.getTriggers();
			for (EachTriggerInfo triggerInfo : triggers) {
				// A null trigger type defaults to DataCopyTrigger, events are stripped of spaces
				// and split on commas, so "save, submit" is stored as "save" and "submit", and the
				// requires text is parsed from JSON into a map.
				EventBindingUtil.saveEvents(cn, batchTrigger.getIscHub(), triggerInfo.getEntity(),
						triggerInfo.getTriggerType() != null ? triggerInfo.getTriggerType() : EventBindingUtil.TriggerType.DataCopyTrigger,
						triggerInfo.getTriggerId(), triggerInfo.getEvents().replace(" ", "").split(","),(Map) Json.toObject(triggerInfo.getRequires()));
	
			}		
	}

}
