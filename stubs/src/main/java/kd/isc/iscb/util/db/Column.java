// Stand-in for the integration utility library: a table column described by JDBC metadata.
package kd.isc.iscb.util.db;

import java.util.Locale;

import kd.isc.iscb.util.dt.DataType;

public class Column {
    private final String realName;
    private final int sqlType;
    private final boolean nullable;
    private final boolean primaryKey;

    public Column(String realName, int sqlType, boolean nullable, boolean primaryKey) {
        this.realName = realName;
        this.sqlType = sqlType;
        this.nullable = nullable;
        this.primaryKey = primaryKey;
    }

    public String getName() {
        return realName.toLowerCase(Locale.ENGLISH);
    }

    public String getRealName() {
        return realName;
    }

    public int getSqlType() {
        return sqlType;
    }

    public DataType getDataType() {
        return DataTypeUtil.getDataType(sqlType);
    }

    public boolean isNullable() {
        return nullable;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    @Override
    public String toString() {
        return realName;
    }
}
