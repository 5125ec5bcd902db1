// Stand-in for the host server's JDBC row set (a ResultSet detached from its connection).
package com.kingdee.jdbc.rowset;

import java.sql.ResultSet;

public interface IRowSet extends ResultSet {
}
