// Stand-in for the integration utility library: the user tables of the context's database.
package kd.isc.iscb.util.connector.server.e;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.err.DatabaseError;

public final class GetTables {
    private GetTables() {
    }

    public static List<String> get(ConnectorContext ctx) {
        Connection cn = ctx.getConnection();
        try {
            DbInfo db = new DbInfo(cn);
            ResultSet rs = db.getMetaData().getTables(db.getCatalog(), db.getSchema(), "%", new String[] { "TABLE" });
            List<String> names = new ArrayList<String>();
            try {
                while (rs.next()) {
                    names.add(rs.getString("TABLE_NAME"));
                }
            } finally {
                rs.close();
            }
            return names;
        } catch (SQLException e) {
            throw DatabaseError.SQL_QUERY_FAILURE.wrap(e);
        } finally {
            ctx.dispose(cn);
        }
    }
}
