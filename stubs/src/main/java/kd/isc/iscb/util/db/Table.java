// Stand-in for the integration utility library: a table built from JDBC column metadata rows.
package kd.isc.iscb.util.db;

import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.isc.iscb.util.dt.D;

public class Table {
    private final String name;
    private final char quote;
    private final List<Column> fields = new ArrayList<Column>();
    private final Map<String, Column> byName = new LinkedHashMap<String, Column>();
    private final List<Column> primaryKeys = new ArrayList<Column>();

    /** fields: rows of DatabaseMetaData.getColumns (COLUMN_NAME, DATA_TYPE, NULLABLE); pks: key column names, any case. */
    public Table(String name, char quote, List<Map<String, Object>> fields, List<String> pks) {
        this.name = name;
        this.quote = quote;
        for (Map<String, Object> f : fields) {
            String col = D.s(f.get("COLUMN_NAME"));
            boolean pk = false;
            for (String p : pks) {
                pk |= p.equalsIgnoreCase(col);
            }
            boolean nullable = f.get("NULLABLE") != null ? D.i(f.get("NULLABLE")) != DatabaseMetaData.columnNoNulls
                    : !"NO".equalsIgnoreCase(D.s(f.get("IS_NULLABLE")));
            Column c = new Column(col, D.i(f.get("DATA_TYPE")), nullable, pk);
            this.fields.add(c);
            byName.put(c.getName(), c);
            if (pk) {
                primaryKeys.add(c);
            }
        }
    }

    public String getName() {
        return name;
    }

    public char getQuote() {
        return quote;
    }

    public int getFieldCount() {
        return fields.size();
    }

    public Column getField(int index) {
        return fields.get(index);
    }

    public Column getField(String name) {
        return name == null ? null : byName.get(name.toLowerCase(Locale.ENGLISH));
    }

    public boolean hasField(String name) {
        return getField(name) != null;
    }

    public List<Column> getPrimaryKeys() {
        return Collections.unmodifiableList(primaryKeys);
    }
}
