/*
 * Compares a data center's T_ISC_HUB_PERMIT rows with a JSON object that maps permission names to
 * permit values, and rewrites the table when they differ. checkState stops at the first row whose
 * name is missing from the JSON or whose value differs. init calls checkState and, only on
 * NEED_INIT, clears the table, saves each JSON entry and reloads ACL for that data center.
 */
package kd.isc.connector.eas;

import com.alibaba.fastjson.JSONObject;
import com.kingdee.bos.BOSException;
import com.kingdee.bos.service.job.util.DbConnector;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Map;

import kd.isc.iscb.util.connector.InitResult;
import kd.isc.iscb.util.connector.InitStatus;
import kd.isc.iscb.util.connector.IscHubConfigUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * EAS端权限数据的检查与初始化
 */
public class AuthorityHandler implements InitDataHandler {

	@Override
	public InitResult checkState(String dataCenter,  JSONObject jsonObject) {
		Connection cn = null;
		try {
			InitResult result = new InitResult(InitStatus.NEED_NOT_INIT, null);

			cn = DbConnector.getConnection(dataCenter);
			ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, "select fname,fpermit from T_ISC_HUB_PERMIT",
					new ArrayList<Object>(0), new ArrayList<Object>(0));
			// count is the number of rows that matched; when every row matched but the counts
			// differ, for example 3 matching rows against 4 JSON entries, the JSON has extra
			// entries and initialization is needed.
			int count = permissionItemsDiffComp(jsonObject,result,reader); 
			
			if(result.getStatus()== InitStatus.NEED_NOT_INIT && jsonObject.size()!=count) {
				result.setStatus(InitStatus.NEED_INIT);
				result.setErrorStack("两边的权限记录数不一致，需初始化");				
			}
				
			return result;
		} catch (BOSException e) {
			throw EasSideError.UNKNOWN_ERROR.wrap(e);
		}finally {
			DbUtil.close(cn, false);
		}
	}

	/**
	 * <p> 集成云和EAS端权限对比，返回一致的记录数<p>
	 */
	private int permissionItemsDiffComp(JSONObject jsonObject, InitResult result, ObjectReader<DataRow> reader) {
		int count= 0;
		DataRow row = reader.read();
		while (row != null) {
			String meta = D.s(row.get("fname"));
			String permit = D.s(row.get("fpermit"));
			if(!jsonObject.containsKey(meta)) {//EAS中有而集成云中没有的权限
				result.setStatus(InitStatus.NEED_INIT);
				result.setErrorStack("数据中不包含有eas的权限，需初始化");
				break;
			}
			// The JSON value is compared with equals against the column text, so only a String
			// value with the same characters counts as a match.
			if(!jsonObject.get(meta).equals(permit)) {
				result.setStatus(InitStatus.NEED_INIT);
				result.setErrorStack("苍穹"+meta+"配置的权限值与eas不一致，需初始化");
				break;
			}
			count++;
			row = reader.read();
		}
		return count;
	}

	@Override
	public InitResult init(String dataCenter, JSONObject jsonObject) {
		InitResult result = new InitResult(InitStatus.NEED_NOT_INIT, null);
		try {
			InitResult checkResult = checkState(dataCenter, jsonObject);
			if (checkResult.getStatus() == InitStatus.NEED_INIT) {
				Connection cn = DbConnector.getConnection(dataCenter);
				try {
					IscHubConfigUtil.clearIscHubPermissions(cn);

					for (Map.Entry<String, Object> e : jsonObject.entrySet()) {
						String meta = e.getKey();
						String permit = D.s(e.getValue());
						IscHubConfigUtil.saveIscHubPermit(cn, meta, permit);
					}

					// Reloads the access key and the permissions into memory so they reflect the
					// rows just saved.
					ACL.init(dataCenter);
				} finally {
					cn.close();
				}
				result.setStatus(InitStatus.INIT_COMPLETE);
			}
		} catch (Throwable e) {
			result.setStatus(InitStatus.INIT_ERROR);
			result.setErrorStack(StringUtil.toString(e));
		}
		return result;
	}

}
