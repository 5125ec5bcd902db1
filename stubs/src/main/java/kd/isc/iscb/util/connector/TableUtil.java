// Stand-in for the integration utility library: generic write of a main row and its entry rows, rows found by judge fields.
package kd.isc.iscb.util.connector;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;

public final class TableUtil {
    private TableUtil() {
    }

    /**
     * Finds the main row by judgeFields["$"] (or its key in data), writes the data columns the table has, then for each
     * entries key k (entry table, master column) upserts the rows of data[k] matched by judgeFields[k] under the main id
     * and deletes that master's other entry rows. Entry mapping: row "$id" -> entry key.
     */
    @SuppressWarnings("unchecked")
    public static Response doAction(Connection cn, Map<String, Object> data, Table main, Map<String, Pair<Table, String>> entries,
            Map<String, List<String>> judgeFields, TableAction action) {
        Object id = queryPrimaryKey(data, main, null, judgeFields == null ? null : judgeFields.get("$"), cn);
        if (action == TableAction._DELETE) {
            if (id == null) {
                return new Response(null, SaveDataType.NOP, null);
            }
            for (Pair<Table, String> e : entries == null ? new ArrayList<Pair<Table, String>>() : entries.values()) {
                DbUtil.executeUpdate(cn, "DELETE FROM " + e.getA().getName() + " WHERE " + q(e.getA(), column(e.getA(), e.getB())) + " = ?",
                        values(id), types(column(e.getA(), e.getB())));
            }
            delete(cn, main, id);
            return new Response(D.s(id), SaveDataType.DELETE, null);
        }
        if (id == null && action == TableAction._UPDATE) {
            return new Response(null, SaveDataType.NOP, null);
        }
        SaveDataType type = id == null ? SaveDataType.INSERT : SaveDataType.UPDATE;
        id = write(cn, main, data, id, null);
        Map<String, String> mapping = new LinkedHashMap<String, String>();
        if (entries != null) {
            for (Map.Entry<String, Pair<Table, String>> e : entries.entrySet()) {
                Object rows = data.get(e.getKey());
                if (!(rows instanceof List)) {
                    continue;
                }
                Table table = e.getValue().getA();
                Pair<String, Object> parent = new Pair<String, Object>(e.getValue().getB(), id);
                List<String> judge = judgeFields == null ? null : judgeFields.get(e.getKey());
                Set<String> kept = new HashSet<String>();
                for (Object o : (List<Object>) rows) {
                    Map<String, Object> row = (Map<String, Object>) o;
                    Object eid = write(cn, table, row, queryPrimaryKey(row, table, parent, judge, cn), parent);
                    kept.add(D.s(eid));
                    if (D.s(row.get("$id")) != null) {
                        mapping.put(D.s(row.get("$id")), D.s(eid));
                    }
                }
                for (Object old : keys(cn, table, parent)) {
                    if (!kept.contains(D.s(old))) {
                        delete(cn, table, old);
                    }
                }
            }
        }
        return new Response(D.s(id), type, mapping.isEmpty() ? null : mapping);
    }

    /** Key of the single row matching the judge fields (and parent column = parent value); null if none, error if several. */
    public static Object queryPrimaryKey(Map<String, Object> data, Table table, Pair<String, Object> parent, List<String> judgeFields, Connection cn) {
        Column pk = pk(table);
        StringBuilder where = new StringBuilder();
        List<Object> values = new ArrayList<Object>();
        List<Integer> types = new ArrayList<Integer>();
        List<String> fields = judgeFields;
        if (fields == null || fields.isEmpty()) {
            if (value(data, pk.getName()) == null) {
                return null;
            }
            fields = new ArrayList<String>();
            fields.add(pk.getName());
        }
        for (String f : fields) {
            Column c = column(table, f);
            Object v = bind(c, value(data, f));
            where.append(where.length() == 0 ? " WHERE " : " AND ").append(q(table, c)).append(v == null ? " IS NULL" : " = ?");
            if (v != null) {
                values.add(v);
                types.add(c.getSqlType());
            }
        }
        if (parent != null) {
            Column c = column(table, parent.getA());
            where.append(" AND ").append(q(table, c)).append(" = ?");
            values.add(bind(c, parent.getB()));
            types.add(c.getSqlType());
        }
        ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, "SELECT " + q(table, pk) + " FROM " + table.getName() + where, values, types);
        try {
            DataRow first = reader.read();
            if (first != null && reader.read() != null) {
                throw new IscBizException("表" + table.getName() + "按候选键" + fields + "找到多条记录：" + values);
            }
            return first == null ? null : first.values().iterator().next();
        } finally {
            DbUtil.close(reader);
        }
    }

    /** Inserts (id null) or updates the row's columns present in data; answers the row key. */
    private static Object write(Connection cn, Table table, Map<String, Object> data, Object id, Pair<String, Object> parent) {
        Column pk = pk(table);
        Map<Column, Object> cols = new LinkedHashMap<Column, Object>();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            Column c = table.getField(e.getKey());
            if (c != null && !c.isPrimaryKey() && !e.getKey().startsWith("$") && !e.getKey().startsWith("#")) {
                cols.put(c, bind(c, e.getValue()));
            }
        }
        if (parent != null) {
            cols.put(column(table, parent.getA()), bind(column(table, parent.getA()), parent.getB()));
        }
        List<Object> values = new ArrayList<Object>();
        List<Integer> types = new ArrayList<Integer>();
        StringBuilder sql = new StringBuilder();
        if (id == null) {
            id = bind(pk, value(data, pk.getName()));
            if (id == null) {
                id = newKey(cn, table, pk);
            }
            cols.put(pk, id);
            StringBuilder marks = new StringBuilder();
            for (Map.Entry<Column, Object> e : cols.entrySet()) {
                sql.append(sql.length() == 0 ? "" : ", ").append(q(table, e.getKey()));
                marks.append(marks.length() == 0 ? "?" : ", ?");
                values.add(e.getValue());
                types.add(e.getKey().getSqlType());
            }
            DbUtil.executeUpdate(cn, "INSERT INTO " + table.getName() + " (" + sql + ") VALUES (" + marks + ")", values, types);
        } else if (!cols.isEmpty()) {
            for (Map.Entry<Column, Object> e : cols.entrySet()) {
                sql.append(sql.length() == 0 ? "" : ", ").append(q(table, e.getKey())).append(" = ?");
                values.add(e.getValue());
                types.add(e.getKey().getSqlType());
            }
            values.add(id);
            types.add(pk.getSqlType());
            DbUtil.executeUpdate(cn, "UPDATE " + table.getName() + " SET " + sql + " WHERE " + q(table, pk) + " = ?", values, types);
        }
        return id;
    }

    private static void delete(Connection cn, Table table, Object id) {
        Column pk = pk(table);
        DbUtil.executeUpdate(cn, "DELETE FROM " + table.getName() + " WHERE " + q(table, pk) + " = ?", values(id), types(pk));
    }

    private static List<Object> keys(Connection cn, Table table, Pair<String, Object> parent) {
        Column c = column(table, parent.getA());
        List<Object> keys = new ArrayList<Object>();
        ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, "SELECT " + q(table, pk(table)) + " FROM " + table.getName() + " WHERE " + q(table, c)
                + " = ?", values(bind(c, parent.getB())), types(c));
        try {
            for (DataRow row = reader.read(); row != null; row = reader.read()) {
                keys.add(row.values().iterator().next());
            }
        } finally {
            DbUtil.close(reader);
        }
        return keys;
    }

    /** Numeric keys take max + 1, text keys a random UUID. */
    private static Object newKey(Connection cn, Table table, Column pk) {
        Object zero = pk.getDataType().narrow("0");
        if (!(zero instanceof Number)) {
            return UUID.randomUUID().toString();
        }
        Object max = DbUtil.executeScalar(cn, "SELECT MAX(" + q(table, pk) + ") FROM " + table.getName());
        return bind(pk, D.l(max) + 1);
    }

    private static Column pk(Table table) {
        if (table.getPrimaryKeys().size() != 1) {
            throw new IscBizException("表" + table.getName() + "需要唯一的主键，实际为：" + table.getPrimaryKeys());
        }
        return table.getPrimaryKeys().get(0);
    }

    private static Column column(Table table, String name) {
        Column c = table.getField(name);
        if (c == null) {
            throw new IscBizException("表" + table.getName() + "没有字段：" + name);
        }
        return c;
    }

    private static Object value(Map<String, Object> data, String name) {
        if (data.containsKey(name)) {
            return data.get(name);
        }
        for (Map.Entry<String, Object> e : data.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    private static Object bind(Column c, Object v) {
        return v == null ? null : c.getDataType().forSave(c.getDataType().narrow(v));
    }

    private static String q(Table table, Column c) {
        return table.getQuote() + c.getRealName() + table.getQuote();
    }

    private static List<Object> values(Object v) {
        List<Object> list = new ArrayList<Object>(1);
        list.add(v);
        return list;
    }

    private static List<Integer> types(Column c) {
        List<Integer> list = new ArrayList<Integer>(1);
        list.add(c.getSqlType());
        return list;
    }
}
