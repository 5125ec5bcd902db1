// Stand-in for the host server's settings and data-center setup (plain, for running the connector here).
package standin.host;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.kingdee.eas.base.permission.util.strategy.SM3Encrypter;

import kd.isc.iscb.util.script.encoding.EncryptUtil;

public final class Host {
    public static final String ADMIN_ID = "00000000-0000-0000-0000-00000000000013B7DE7F";
    private static final String[] SCRIPTS = {"standin/sql/host.sql", "standin/sql/entities.sql", "standin/sql/wf_attach.sql"};
    private static final Properties FILE = new Properties();
    private static final Set<String> READY = ConcurrentHashMap.newKeySet();

    static {
        InputStream in = Host.class.getClassLoader().getResourceAsStream("host.properties");
        if (in != null) {
            try {
                FILE.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                in.close();
            } catch (Exception e) {
                throw new IllegalStateException("cannot read host.properties", e);
            }
        }
    }

    private Host() {
    }

    public static String setting(String key, String def) {
        String v = System.getProperty(key);
        if (v == null) {
            v = FILE.getProperty(key);
        }
        return v == null || v.trim().length() == 0 ? def : v.trim();
    }

    public static String dataDir() {
        return new File(setting("host.data.dir", "target/host-data")).getAbsolutePath();
    }

    private static Map<String, String> dcMap() {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (String item : setting("host.datacenters", "").split(",")) {
            item = item.trim();
            if (item.length() > 0) {
                int i = item.indexOf(':');
                m.put(i < 0 ? item : item.substring(0, i), i < 0 ? "java:/eas/" + item : item.substring(i + 1));
            }
        }
        return m;
    }

    public static String[] dataCenters() {
        return dcMap().keySet().toArray(new String[0]);
    }

    public static String jndi(String dc) {
        return dcMap().get(dc);
    }

    /** A plain connection to the data center's H2 database (no bootstrap, no transaction); it stays open while this process runs. */
    public static Connection open(String dc) throws SQLException {
        if (!dcMap().containsKey(dc)) {
            throw new SQLException("unknown data center: " + dc);
        }
        return DriverManager.getConnection("jdbc:h2:file:" + dataDir() + "/" + dc + ";AUTO_SERVER=TRUE;DB_CLOSE_DELAY=-1", "sa", "");
    }

    public static void bootstrap(String dc) {
        if (READY.contains(dc)) {
            return;
        }
        synchronized (Host.class) {
            if (READY.contains(dc)) {
                return;
            }
            try (Connection cn = open(dc)) {
                if (!hasTable(cn, "T_PM_USER")) {
                    for (String script : SCRIPTS) {
                        runScript(cn, script);
                    }
                    seedUsers(cn);
                }
            } catch (Exception e) {
                throw new IllegalStateException("cannot set up data center " + dc + ": " + e.getMessage(), e);
            }
            READY.add(dc);
        }
    }

    private static boolean hasTable(Connection cn, String table) throws SQLException {
        try (PreparedStatement ps = cn.prepareStatement(
                "select count(*) from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA='PUBLIC' and TABLE_NAME=?")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    private static void runScript(Connection cn, String name) throws Exception {
        InputStream in = Host.class.getClassLoader().getResourceAsStream(name);
        if (in == null) {
            return;
        }
        StringBuilder sql = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                Statement st = cn.createStatement()) {
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                if (line.trim().startsWith("--")) {
                    continue;
                }
                sql.append(line).append('\n');
                if (line.trim().endsWith(";")) {
                    String s = sql.toString().trim();
                    st.execute(s.substring(0, s.length() - 1));
                    sql.setLength(0);
                }
            }
            if (sql.toString().trim().length() > 0) {
                st.execute(sql.toString());
            }
        }
    }

    private static void seedUsers(Connection cn) throws SQLException {
        String sql = "insert into T_PM_USER (FID, FNUMBER, FNAME_L1, FNAME_L2, FNAME_L3, FPASSWORD, FPASSWORDTYPE) values (?,?,?,?,?,?,?)";
        try (PreparedStatement ps = cn.prepareStatement(sql)) {
            addUser(ps, ADMIN_ID, "administrator", null, null);
            String id = userId();
            addUser(ps, id, "isc", EncryptUtil.encrypt(id + "isc123", "MD5"), null);
            id = userId();
            addUser(ps, id, "sha", EncryptUtil.encrypt(id + "sha123", "SHA-256"), "2");
            id = userId();
            addUser(ps, id, "sm3", new SM3Encrypter().encrypt(id, "sm3123"), "4");
            ps.executeBatch();
        }
    }

    private static String userId() {
        return UUID.randomUUID().toString() + "13B7DE7F";
    }

    private static void addUser(PreparedStatement ps, String id, String number, String pwd, String type) throws SQLException {
        ps.setString(1, id);
        ps.setString(2, number);
        ps.setString(3, number);
        ps.setString(4, number);
        ps.setString(5, number);
        ps.setString(6, pwd);
        ps.setString(7, type);
        ps.addBatch();
    }
}
