/*
 * Connector context bound to one EAS data center: it opens and closes database connections for it,
 * decides whether an operation on a meta is allowed, logs errors and SQL commands, and hands
 * result storage to SerializableReturns and SerializableResultManager with itself as the context.
 * The one-argument constructor leaves user, query string, protocol, hash and key null.
 */
package kd.isc.connector.eas;

import com.kingdee.bos.BOSException;
import com.kingdee.bos.service.job.util.DbConnector;

import java.sql.Connection;
import java.util.Map;

import kd.isc.iscb.util.connector.IscHubConfigUtil;
import kd.isc.iscb.util.connector.PermissionMode;
import kd.isc.iscb.util.connector.server.ConnectorCallback;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.connector.server.Returns;
import kd.isc.iscb.util.connector.server.SerializableResultManager;
import kd.isc.iscb.util.connector.server.SerializableReturns;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.misc.Json;

import org.apache.log4j.Logger;

public class EasContext implements ConnectorContext {

	private String dataCenter;

	private String userId;
	
	private String queryString;

	private String protocal;
	
	private String hash;
	
	private String key;

	EasContext(String dataCenter) {
		this.dataCenter = dataCenter;
	}

	EasContext(String dataCenter, String userId, String queryString, String protocal, String hash, String key) {
		this.dataCenter = dataCenter;
		this.userId = userId;
		this.queryString = queryString;
		this.protocal = protocal;
		this.hash = hash;
		this.key = key;
	}
	
	public String getKey() {
		return key;
	}

	
	public boolean supportsTransaction() {
		return true;
	}

	public String getHash() {
		return hash;
	}

	public String getProtocal() {
		return protocal;
	}

	public String getQueryString() {
		return queryString;
	}

	public String getDataCenter() {
		return dataCenter;
	}

	public String getUserId() {
		return userId;
	}

	@Override
	public Connection getConnection() {
		try {
			// A BOSException from the lookup is rethrown as a DatabaseError connection failure
			// naming the data center.
			return DbConnector.getConnection(dataCenter);
		} catch (BOSException e) {
			throw DatabaseError.CONNECTION_FAILURE.create(e, new String[]{dataCenter});
		}
	}

	@Override
	public void dispose(Connection cn) {
		DbUtil.close(cn, false);
	}

	@Override
	public boolean isValid(String meta, Operation op) {
		// Checks stop at the first answer: PUBLIC mode allows everything, DENY_ALL refuses
		// everything, otherwise the ACL is tried with meta and the operation name, and only if it
		// refuses is IscHubConfigUtil asked.
		PermissionMode mode = ConnectorCallback.getPermissionMode(dataCenter);
		if (PermissionMode.PUBLIC.equals(mode)) {
			return true;
		}
		if (PermissionMode.DENY_ALL.equals(mode)) {
			return false;
		}
		if (ACL.isValid(dataCenter, meta, op.name())) {
			return true;
		}
		return IscHubConfigUtil.hasPermission(dataCenter, meta, op, this);
	}

	public void logger(String message, Throwable error) {
		ERR_LOGGER.warn(message, error);
	}

	public void logger(String command, String sql, Map<String, Object> params) {
		// Builds lines separated by CRLF, e.g. command "query" with sql "select 1" gives
		// "Command:query", "Sql:select 1" and "Params:" followed by params as JSON; the Sql line
		// is left out when sql is null.
		StringBuilder message = new StringBuilder();
		message.append("Command:").append(command).append("\r\n");
		if (sql != null) {
			message.append("Sql:").append(sql).append("\r\n");
		}
		message.append("Params:").append(Json.toString(params));
		SQL_LOGGER.info(message);
	}

	public Returns createReturns(String command) {
		// The command is not used; each call gets a new SerializableReturns bound to this context.
		return new SerializableReturns(this);
	}

	public void removeResult(String id) {
		SerializableResultManager.removeChunks(this, id);
	}

	public Object getResult(String id) {
		return SerializableResultManager.getResult(this, id);
	}

	private static final Logger ERR_LOGGER = Logger.getLogger("com.kingdee.isc.connector.eas.Error");
	private static final Logger SQL_LOGGER = Logger.getLogger("com.kingdee.isc.connector.eas.SQL");

	/**
	 * Also used by EASConfig, which logs its warnings here.
	 */
	public static Logger getErrLogger() {
		return ERR_LOGGER;
	}
}
