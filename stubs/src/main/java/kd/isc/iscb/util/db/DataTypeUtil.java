// Stand-in for the integration utility library: JDBC type code -> value type.
package kd.isc.iscb.util.db;

import java.sql.Types;

import kd.isc.iscb.util.dt.DataType;

public final class DataTypeUtil {
    private DataTypeUtil() {
    }

    public static DataType getDataType(int sqlType) {
        switch (sqlType) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return DataType.INTEGER;
            case Types.BIGINT:
                return DataType.LONG;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return DataType.BIG_DECIMAL;
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                return DataType.DOUBLE;
            case Types.BIT:
            case Types.BOOLEAN:
                return DataType.BOOLEAN;
            case Types.DATE:
                return DataType.DATE;
            case Types.TIME:
            case Types.TIME_WITH_TIMEZONE:
                return DataType.TIME;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.DATETIME;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return DataType.BINARY;
            default:
                return DataType.STRING;
        }
    }
}
