/*
 * Runs ClearCacheJob on the NotifyUtil thread pool to reset members over HTTP, and also sends an
 * ISC_CLEAR_CACHE notification for the data center.
 */
package kd.isc.connector.eas;

import com.kingdee.bos.service.job.core.Job;

import kd.isc.connector.eas.notify.NotifyUtil;

public class ClearCacheUtil {
	public static void clearMembersCache(String protocal,String dataCenter,String queryString) {
			
			ClearCacheJob clearCache = new ClearCacheJob(protocal,dataCenter,queryString);
			Job job = new Job(null, clearCache, null, false);
			NotifyUtil.executeJobByThreadPool(job);

			//通知其他成员清理缓存
			NotifyUtil.sendMsg(dataCenter, NotifyUtil.ISC_CLEAR_CACHE);
		
	}
}
