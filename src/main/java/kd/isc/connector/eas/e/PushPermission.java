/*
 * Command executor for push_permission. It decrypts the data parameter with the data center's
 * deploy key and parses it as a JSON map from metadata key to permit. It then replaces all stored
 * IscHub permissions with those pairs, reinitialises the ACL and clears the members cache.
 */
package kd.isc.connector.eas.e;

import com.kingdee.bos.BOSException;
import com.kingdee.bos.service.job.util.DbConnector;

import java.sql.Connection;
import java.util.Map;

import kd.isc.connector.eas.ACL;
import kd.isc.connector.eas.ClearCacheUtil;
import kd.isc.connector.eas.EasContext;
import kd.isc.connector.eas.EasContextFactory;
import kd.isc.iscb.util.connector.IscHubConfigUtil;
import kd.isc.iscb.util.connector.server.AbstractCommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.misc.Json;

public class PushPermission extends AbstractCommandExecutor {
  public String getCommand() {
    return "push_permission";
  }

  protected Boolean exec(ConnectorContext ctx, Map<String, Object> params) {
    EasContext easContext = (EasContext)ctx;
    String dataCenter = easContext.getDataCenter();
    savePermission(params, dataCenter);

    ACL.init(dataCenter);

    ClearCacheUtil.clearMembersCache(easContext.getProtocal(), dataCenter, easContext.getQueryString());
    return Boolean.TRUE;
  }

  private void savePermission(Map<String, Object> params, String dataCenter) {
    String key = EasContextFactory.getDeployKey(dataCenter);
    String data = ACL.decrypt(D.s(params.get("data")), key);
    Map<String, String> permission = (Map)Json.toObject(data);
    Connection cn = getConnection(dataCenter);
    try {
      IscHubConfigUtil.clearIscHubPermissions(cn);
      // Existing permissions are cleared first, so an empty map leaves none stored; each entry
      // becomes one saved permit.
      for (Map.Entry<String, String> e : permission.entrySet()) {
        String meta = e.getKey();
        String permit = e.getValue();
        IscHubConfigUtil.saveIscHubPermit(cn, meta, permit);
      }
    } finally {
      DbUtil.close(cn, false);
    }
  }

  /**
   * A BOSException becomes a CONNECTION_FAILURE error that carries the data center name.
   */
  private Connection getConnection(String dataCenter) {
    try {
      return DbConnector.getConnection(dataCenter);
    } catch (BOSException e) {
      throw DatabaseError.CONNECTION_FAILURE.create(e, new String[] { dataCenter });
    }
  }
}
