/*
 * Keeps, per data center, an access key and per-type name patterns in two static maps, filled
 * either from a key/value configuration map or from each data center's database. Configuration
 * keys without a dot carry an access key or encrypted login info, and keys of the form
 * "<dc>.<type>" carry a regular expression. getAccessKey, getDataCenters and isValid only read
 * what the init methods stored, so one of those must run first. decrypt adds guidance to password
 * failures.
 */
package kd.isc.connector.eas;

import com.kingdee.bos.service.job.util.DbConnector;
import com.kingdee.bos.service.scheduler.util.SchedulerUtils;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.IscHubConfigUtil;
import kd.isc.iscb.util.connector.server.ConnectorCallback;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Cipher;
import kd.isc.iscb.util.misc.Json;

public class ACL {
	/**
	 * Looks the key up in the map filled by either init overload and throws IscBizException rather
	 * than returning null when the data center was never loaded.
	 */
	public static String getAccessKey(String dataCenter) {
		String v = accessKeys.get(dataCenter);
		if (v != null) {
			return v;
		}
		throw new IscBizException("账套（" + dataCenter + "）未部署集成云连接信息！请使用“连接配置 - 部署”功能将配置信息部署到本EAS环境。");
	}

	/**
	 * Denies when the data center has no patterns or has none for this type, and otherwise
	 * requires the pattern to match the whole name, not just part of it.
	 */
	static boolean isValid(String dataCenter, String name, String type) {
		Map<String, Pattern> patterns = metaPatterns.get(dataCenter);
		if (patterns == null) {
			return false;
		}
		Pattern p = patterns.get(type);
		if (p == null) {
			return false;
		}
		return p.matcher(name).matches();
	}

	/**
	 * Returns a new array of the data center names that currently have an access key.
	 */
	public static String[] getDataCenters() {
		return accessKeys.keySet().toArray(new String[accessKeys.size()]);
	}

	/**
	 * Maps a data center name to its access key; entries are added by both init overloads and
	 * removed by removeAccessKeys.
	 */
	private static final Map<String, String> accessKeys = new HashMap<>();
	/**
	 * Maps a data center to a map from type to compiled pattern, built by putPatterns.
	 */
	private static final Map<String, Map<String, Pattern>> metaPatterns = new HashMap<>();

	/**
	 * 从配置文件中读取并初始化
	 */
	static void init(Map<String, String> config) {
		for (Map.Entry<String, String> e : config.entrySet()) {
			String key = e.getKey();
			String content = e.getValue();
			if (key.indexOf('.') < 0) { // <dc> = <val>
				// A 32-character value is stored as the access key as it is; any other value is
				// decrypted, parsed as JSON, and its "key" entry becomes the access key while the
				// whole map is also registered with ConnectorCallback and EventBindingUtil.
				if (content.length() == 32) { // 长度为32时直接作为key
					accessKeys.put(key, content);
				} else {
					Map<String, String> loginInfo = (Map<String, String>) Json.toObject(Cipher.decrypt(content));
					accessKeys.put(key, loginInfo.get("key"));
					ConnectorCallback.registerLoginInfo(key, loginInfo);
					EventBindingUtil.registerLoginInfo(loginInfo);
				}
			} else { // <dc>.<type> = <pattern>
				putPatterns(key, content);
			}

		}
	}

	/**
	 * 解析 <dc>.<type> 形式的键，保存对应的正则表达式
	 */
	private static void putPatterns(String key, String content) {
		// The key is split at the first dot, so "dc1.a.b" gives data center "dc1" and type "a.b",
		// and both parts are trimmed; an invalid expression makes Pattern.compile throw
		// PatternSyntaxException.
		int j = key.indexOf('.');
		String dataCenter = key.substring(0, j).trim();
		Map<String, Pattern> patterns = getPatterns(dataCenter);
		String type = key.substring(j + 1).trim();
		Pattern pattern = Pattern.compile(content);
		patterns.put(type, pattern);
	}

	/**
	 * 获取账套对应的表达式映射，不存在时创建
	 */
	private static Map<String, Pattern> getPatterns(String dataCenter) {
		Map<String, Pattern> patterns = metaPatterns.get(dataCenter);
		if (patterns == null) {
			patterns = new HashMap<>();
			metaPatterns.put(dataCenter, patterns);
		}
		return patterns;
	}

	/**
	 * 从数据库中读取并初始化
	 */
	static void initFromDB() {
		String[][] aisInfo = SchedulerUtils.getDataCenterInfos();
		if (aisInfo == null) {
			return;
		}
		for (int i = 0; i < aisInfo.length; i++) {
			String jndiUrl = aisInfo[i][2];
			// Rows whose third column ends with "_Query" are skipped; rows with a null value there
			// are still initialized.
			if (jndiUrl == null || !jndiUrl.endsWith("_Query")) {
				String dataCenter = aisInfo[i][0];
				init(dataCenter);
			}
		}
	}

	/**
	 * 单账套的初始化操作
	 */
	public static void init(String dataCenter) {
		Connection cn = null;
		try {
			cn = DbConnector.getConnection(dataCenter);
			// The two tables are created when missing so that the loads below can read them; when
			// no server info is found, any access key already held for this data center stays as
			// it is.
			if (!EasContextFactory.exists(cn, "T_ISC_HUB_SERVER"))
				IscHubConfigUtil.createIscHubServerTable(cn, "CLOB");
			if (!EasContextFactory.exists(cn, "T_ISC_HUB_PERMIT"))
				IscHubConfigUtil.createIscHubPermitTable(cn, "CLOB");
			EasContextFactory.initEachDC(dataCenter);
			Map<String, String> loginInfo = IscHubConfigUtil.loadIscHubServerInfo(cn, dataCenter);
			if (loginInfo != null) {
				accessKeys.put(dataCenter, loginInfo.get("key"));
				IscHubConfigUtil.loadIscHubPermissions(cn, dataCenter);
			}

		} catch (Throwable error) {
			EasContext.getErrLogger().warn("初始化异常：" + dataCenter, error);
		} finally {
			DbUtil.close(cn, false);
		}
	}

	public static String decrypt(String queryString, String key) {
		try {
			return Cipher.decrypt(queryString, key);
		} catch (RuntimeException e) {
			// Only runtime errors whose message contains the password-error text are rethrown with
			// deployment guidance; all others are rethrown unchanged.
			if (e.getMessage() != null && e.getMessage().contains("密码错误")) {
				throw new IscBizException("密码错误，请前往连接管理-连接配置测试连接是否正常，如果测试异常可以尝试重新部署。如果苍穹环境与当前账套不一致则需要重新部署。"
						+ "如果有多个集成云连接同一个EAS账套，则请仅保留一个集成云连接该账套；一个集成云可以连接多个EAS账套，但一个EAS账套仅允许连接一个集成云。"
						+ "EAS连接异常可通过“部署-检查部署信息”检查部署差异，并按照解决建议修复。", e);
			} else {
				throw e;
			}
		}
	}

	public static void removeAccessKeys(String dataCenter) {
		accessKeys.remove(dataCenter);
	}
}
