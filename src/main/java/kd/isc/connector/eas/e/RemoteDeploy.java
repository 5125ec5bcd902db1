/*
 * Command executor for remote_deploy. It decrypts the access key with the data center's deploy key
 * and checks a hash over the server URL and key against the context hash. It then saves the URL,
 * key and permission mode, reinitialises the ACL, clears the members cache and tests a callback to
 * the given server URL.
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
import kd.isc.connector.eas.Util;
import kd.isc.iscb.util.connector.IscHubConfigUtil;
import kd.isc.iscb.util.connector.PermissionMode;
import kd.isc.iscb.util.connector.server.AbstractCommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.misc.Cipher;
import kd.isc.iscb.util.misc.Hash;

public class RemoteDeploy extends AbstractCommandExecutor {
  public String getCommand() {
    return "remote_deploy";
  }

  protected Boolean exec(ConnectorContext ctx, Map<String, Object> params) {
    EasContext easContext = (EasContext)ctx;
    String dataCenter = easContext.getDataCenter();
    ACL.init(dataCenter);
    saveIscServerInfo(params, dataCenter, easContext.getHash());

    ACL.init(dataCenter);
    ClearCacheUtil.clearMembersCache(easContext.getProtocal(), dataCenter, easContext.getQueryString());

    String ierpUrl = D.s(params.get("ierp_server_url"));
    Util.testCallbackIerp(dataCenter, ierpUrl);
    return Boolean.TRUE;
  }

  private void saveIscServerInfo(Map<String, Object> params, String dataCenter, String hash) {
    String key = EasContextFactory.getDeployKey(dataCenter);
    String ierp_server_url = D.s(params.get("ierp_server_url"));
    String accessKey = Cipher.decrypt(D.s(params.get("access_key")), key);
    // The MD5 of the URL string followed by the decrypted key must equal the context hash; with
    // URL U and key K, the input is the single string UK. A mismatch throws before anything is
    // written.
    if (!hash.equals(Hash.md5(new StringBuilder().append(ierp_server_url).append(accessKey).toString()))) {
      throw new UnsupportedOperationException("哈希码不匹配！");
    }
    // permission_mode must be the name of a PermissionMode constant, or valueOf throws before the
    // connection is opened.
    PermissionMode mode = PermissionMode.valueOf(D.s(params.get("permission_mode")));
    Connection cn = getConnection(dataCenter);
    try {
      IscHubConfigUtil.saveIscHubServerInfo(cn, ierp_server_url, accessKey, mode);
    } finally {
      DbUtil.close(cn, false);
    }
  }

  private Connection getConnection(String dataCenter) {
    try {
      return DbConnector.getConnection(dataCenter);
    } catch (BOSException e) {
      throw DatabaseError.CONNECTION_FAILURE.create(e, new String[] { dataCenter });
    }
  }
}
