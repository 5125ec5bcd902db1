/*
 * Handles the "remote_undeploy" command for one data center. It reads the deploy key for that data
 * center and decrypts the "data" parameter with it. Only when an "isc_hub" value is given does it
 * delete hub rows, permissions, event bindings and queued events for that hub. It then rebuilds
 * the binding cache, drops the permission and access-key caches, and sends an undeploy notice. The
 * connection from the context is always released in the finally block, and "ok" is returned either
 * way.
 */
package kd.isc.connector.eas.e;

import java.sql.Connection;
import java.util.Map;

import kd.isc.connector.eas.ACL;
import kd.isc.connector.eas.EasContext;
import kd.isc.connector.eas.EasContextFactory;
import kd.isc.connector.eas.notify.NotifyUtil;
import kd.isc.iscb.util.connector.EventBindingCache;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.IscHubConfigUtil;
import kd.isc.iscb.util.connector.server.AbstractCommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Cipher;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class RemoteUndeploy extends AbstractCommandExecutor {

	@Override
	public String getCommand() {
		return "remote_undeploy";
	}

	@Override
	protected Object exec(ConnectorContext ctx, Map<String, Object> params) {

		final EasContext easContext = (EasContext) ctx;
		final String dataCenter = easContext.getDataCenter();
		final String key = EasContextFactory.getDeployKey(dataCenter);
		String iscHub = D.s(params.get("isc_hub"));
		String data = D.s(params.get("data"));
		Json.toObject(Cipher.decrypt(data, key));

		Connection cn = ctx.getConnection();
		try {
			// Without a hub id, nothing is deleted and no cache is touched, yet the command still
			// answers "ok".
			if (!StringUtil.isEmpty(iscHub)) {

				clearTable(cn, iscHub);
				// Runs after clearTable so that the cache below is rebuilt from tables whose rows
				// have already been deleted.
				clearCache(cn, dataCenter);
			}
		} finally {
			// Releases the connection even when a delete throws, so a failed undeploy does not
			// hold on to it.
			ctx.dispose(cn);
		}

		return "ok";
	}

	/**
	 * Deletes the hub record and hub permissions first, then the bindings and queued events that
	 * belong to this hub id.
	 */
	private void clearTable(Connection cn, String iscHub) {
		EventBindingUtil.deleteIscHub(cn);
		IscHubConfigUtil.clearIscHubPermissions(cn);

		EventBindingUtil.batchDeleteEventBind(cn, iscHub);
		EventBindingUtil.batchDeleteEventQue(cn, iscHub);
	}

	//接收到反部署指令后，清理缓存
	private void clearCache(Connection cn, String dataCenter) {
		try {
			// Reloads the binding cache from the open connection, so it must run before the caller
			// disposes of that connection.
			EventBindingCache.init(dataCenter, cn);
			EasContext.getErrLogger().error("EAS反部署远端缓存清理:" + dataCenter);
			IscHubConfigUtil.removePermissions(dataCenter);
			ACL.removeAccessKeys(dataCenter);
			NotifyUtil.sendMsg(dataCenter, NotifyUtil.UNDEPLOY_CLEAR_CACHE);
		} catch (Throwable e) {
			EasContext.getErrLogger().error("EAS反部署远端缓存清理异常:", e);
		}
	}
}
