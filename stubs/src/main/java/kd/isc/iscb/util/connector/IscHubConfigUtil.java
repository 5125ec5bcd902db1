// Stand-in for the integration utility library: deploy info (T_ISC_HUB_SERVER) and per-meta permits (T_ISC_HUB_PERMIT) of a data center.
package kd.isc.iscb.util.connector;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.isc.iscb.util.connector.server.ConnectorCallback;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Cipher;
import kd.isc.iscb.util.misc.Json;

public final class IscHubConfigUtil {
    /** data center -> (meta name -> permit) */
    private static final Map<String, Map<String, String>> PERMITS = new ConcurrentHashMap<String, Map<String, String>>();

    private IscHubConfigUtil() {
    }

    public static void createIscHubServerTable(Connection cn, String clobType) {
        DbUtil.executeUpdate(cn, "CREATE TABLE IF NOT EXISTS T_ISC_HUB_SERVER (FID VARCHAR(44) NOT NULL PRIMARY KEY, FIERP_SERVER_URL VARCHAR(500), "
                + "FISC_ACCESS_KEY " + clobType + ", FPERMISSION_MODE VARCHAR(50), FUPDATETIME TIMESTAMP)");
    }

    public static void createIscHubPermitTable(Connection cn, String clobType) {
        DbUtil.executeUpdate(cn, "CREATE TABLE IF NOT EXISTS T_ISC_HUB_PERMIT (FNAME VARCHAR(500) NOT NULL PRIMARY KEY, FPERMIT VARCHAR(500))");
    }

    /** Keeps one row: accessKey is the default-key cipher text of the login-info JSON. */
    public static void saveIscHubServerInfo(Connection cn, String ierpServerUrl, String accessKey, PermissionMode mode) {
        DbUtil.executeUpdate(cn, "DELETE FROM T_ISC_HUB_SERVER");
        DbUtil.executeUpdate(cn, "INSERT INTO T_ISC_HUB_SERVER (FID, FIERP_SERVER_URL, FISC_ACCESS_KEY, FPERMISSION_MODE, FUPDATETIME) VALUES (?, ?, ?, ?, ?)",
                Arrays.asList(UUID.randomUUID().toString(), ierpServerUrl, accessKey, mode == null ? null : mode.name(),
                        new Timestamp(System.currentTimeMillis())),
                Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.CLOB, Types.VARCHAR, Types.TIMESTAMP));
    }

    /** The deploy row (fierp_server_url, fisc_access_key, fpermission_mode, ...), or null. */
    public static Map<String, Object> getDeployInfo(Connection cn) {
        ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, "SELECT * FROM T_ISC_HUB_SERVER", null, null);
        try {
            return reader.read();
        } finally {
            DbUtil.close(reader);
        }
    }

    /** Decrypts the stored login info and registers it, the URL and the mode; null when not deployed. */
    public static Map<String, String> loadIscHubServerInfo(Connection cn, String dc) {
        Map<String, Object> row = getDeployInfo(cn);
        if (row == null) {
            return null;
        }
        Map<?, ?> json = (Map<?, ?>) Json.toObject(Cipher.decrypt(D.s(row.get("fisc_access_key"))));
        Map<String, String> loginInfo = new LinkedHashMap<String, String>();
        for (Map.Entry<?, ?> e : json.entrySet()) {
            loginInfo.put(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
        }
        String mode = D.s(row.get("fpermission_mode"));
        ConnectorCallback.registerServerInfo(dc, D.s(row.get("fierp_server_url")), mode == null ? null : PermissionMode.valueOf(mode));
        ConnectorCallback.registerLoginInfo(dc, loginInfo);
        EventBindingUtil.registerLoginInfo(loginInfo);
        return loginInfo;
    }

    public static void clearIscHubPermissions(Connection cn) {
        DbUtil.executeUpdate(cn, "DELETE FROM T_ISC_HUB_PERMIT");
    }

    public static void saveIscHubPermit(Connection cn, String meta, String permit) {
        DbUtil.executeUpdate(cn, "DELETE FROM T_ISC_HUB_PERMIT WHERE FNAME = ?", Arrays.asList(meta), Arrays.asList(Types.VARCHAR));
        DbUtil.executeUpdate(cn, "INSERT INTO T_ISC_HUB_PERMIT (FNAME, FPERMIT) VALUES (?, ?)", Arrays.asList(meta, permit),
                Arrays.asList(Types.VARCHAR, Types.VARCHAR));
    }

    public static void loadIscHubPermissions(Connection cn, String dc) {
        Map<String, String> permits = new HashMap<String, String>();
        ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, "SELECT FNAME, FPERMIT FROM T_ISC_HUB_PERMIT", null, null);
        try {
            for (DataRow row = reader.read(); row != null; row = reader.read()) {
                permits.put(D.s(row.get("fname")), D.s(row.get("fpermit")));
            }
        } finally {
            DbUtil.close(reader);
        }
        PERMITS.put(dc, permits);
    }

    /** Forgets the permits and the registered server info of the data center (undeploy, on every node). */
    public static void removePermissions(String dc) {
        PERMITS.remove(dc);
        ConnectorCallback.unregister(dc);
    }

    /** A permit is "*" (all operations) or a comma list of operation names, e.g. "READ,WRITE" (case ignored). */
    public static boolean hasPermission(String dc, String meta, ConnectorContext.Operation op, ConnectorContext ctx) {
        Map<String, String> permits = PERMITS.get(dc);
        if (permits == null) {
            Connection cn = ctx.getConnection();
            try {
                loadIscHubPermissions(cn, dc);
            } finally {
                ctx.dispose(cn);
            }
            permits = PERMITS.get(dc);
        }
        String permit = permits.get(meta);
        if (permit == null) {
            return false;
        }
        for (String p : permit.split(",")) {
            p = p.trim();
            if ("*".equals(p) || p.equalsIgnoreCase(op.name())) {
                return true;
            }
        }
        return false;
    }
}
