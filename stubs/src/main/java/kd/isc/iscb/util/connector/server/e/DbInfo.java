// Stand-in for the integration utility library: JDBC metadata of a connection (catalog, schema, identifier case).
package kd.isc.iscb.util.connector.server.e;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Locale;

import kd.isc.iscb.util.err.DatabaseError;

public class DbInfo {
    private final Connection connection;
    private final DatabaseMetaData metaData;
    private final String catalog;
    private final String schema;
    private final boolean upper;
    private final boolean lower;

    public DbInfo(Connection cn) {
        try {
            this.connection = cn;
            this.metaData = cn.getMetaData();
            this.catalog = cn.getCatalog();
            String s;
            try {
                s = cn.getSchema();
            } catch (AbstractMethodError | SQLException e) {
                s = null;
            }
            this.schema = s;
            this.upper = metaData.storesUpperCaseIdentifiers();
            this.lower = metaData.storesLowerCaseIdentifiers();
        } catch (SQLException e) {
            throw DatabaseError.SQL_QUERY_FAILURE.wrap(e);
        }
    }

    public Connection getConnection() {
        return connection;
    }

    public DatabaseMetaData getMetaData() {
        return metaData;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }

    /** An unquoted name in the case the database stores it. */
    public String normalize(String name) {
        return upper ? name.toUpperCase(Locale.ENGLISH) : lower ? name.toLowerCase(Locale.ENGLISH) : name;
    }
}
