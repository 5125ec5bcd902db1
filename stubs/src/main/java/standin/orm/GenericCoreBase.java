// Stand-in for the host server's generated entity business objects: one generic ORM over the metadata's tables (plain, for running the connector here).
package standin.orm;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.kingdee.bos.BOSException;
import com.kingdee.bos.Context;
import com.kingdee.bos.dao.IObjectCollection;
import com.kingdee.bos.dao.IObjectPK;
import com.kingdee.bos.dao.IObjectValue;
import com.kingdee.bos.dao.ormapping.ObjectUuidPK;
import com.kingdee.bos.metadata.MetaDataLoaderFactory;
import com.kingdee.bos.metadata.MetaDataPK;
import com.kingdee.bos.metadata.MetaDataTypeList;
import com.kingdee.bos.metadata.bo.MethodInfo;
import com.kingdee.bos.metadata.data.ColumnInfo;
import com.kingdee.bos.metadata.data.SortType;
import com.kingdee.bos.metadata.entity.CardinalityType;
import com.kingdee.bos.metadata.entity.DataType;
import com.kingdee.bos.metadata.entity.EntityObjectInfo;
import com.kingdee.bos.metadata.entity.EntityViewInfo;
import com.kingdee.bos.metadata.entity.FilterInfo;
import com.kingdee.bos.metadata.entity.FilterItemInfo;
import com.kingdee.bos.metadata.entity.LinkPropertyInfo;
import com.kingdee.bos.metadata.entity.OwnPropertyInfo;
import com.kingdee.bos.metadata.entity.PropertyInfo;
import com.kingdee.bos.metadata.entity.RelationshipInfo;
import com.kingdee.bos.metadata.entity.SelectorItemCollection;
import com.kingdee.bos.metadata.entity.SorterItemCollection;
import com.kingdee.bos.metadata.entity.SorterItemInfo;
import com.kingdee.bos.metadata.query.util.CompareType;
import com.kingdee.bos.metadata.resource.BizEnumInfo;
import com.kingdee.bos.metadata.resource.BizEnumValueInfo;
import com.kingdee.bos.service.ServiceContext;
import com.kingdee.bos.service.ServiceManagerFactory;
import com.kingdee.bos.service.job.util.DbConnector;
import com.kingdee.bos.service.job.util.SQL;
import com.kingdee.bos.util.BOSObjectType;
import com.kingdee.bos.util.BOSUuid;
import com.kingdee.eas.common.EASBizException;
import com.kingdee.eas.framework.CoreBaseCollection;
import com.kingdee.eas.framework.CoreBaseInfo;
import com.kingdee.eas.framework.ICoreBase;
import com.kingdee.util.enums.Enum;

public class GenericCoreBase implements ICoreBase {
    private static final Pattern MASK = Pattern.compile("#(\\d+)|\\(|\\)|\\b(?:and|or|not)\\b|\\s+", Pattern.CASE_INSENSITIVE);
    private final Context ctx;
    private final EntityObjectInfo entity;

    /** An enum-typed property value, built from the enum's metadata values. */
    public static final class EnumValue extends Enum {
        private static final long serialVersionUID = 1L;
        private final Object value;

        public EnumValue(String name, String alias, Object value) {
            super(name, alias);
            this.value = value;
        }

        public Object getValue() {
            return value;
        }
    }

    private interface Work {
        Object run(Connection cn) throws SQLException, BOSException;
    }

    public GenericCoreBase(Context ctx, EntityObjectInfo entity) {
        this.ctx = ctx;
        this.entity = entity;
    }

    public Context getContext() {
        return ctx;
    }

    public BOSObjectType getType() {
        return entity.getType();
    }

    public String toString() {
        return "GenericCoreBase[" + entity.getFullName() + "]";
    }

    // ---- reading

    public CoreBaseCollection getCollection(EntityViewInfo view) throws BOSException {
        final FilterInfo filter = view == null ? null : view.getFilter();
        final SorterItemCollection sorter = view == null ? null : view.getSorter();
        return (CoreBaseCollection) tx(new Work() {
            public Object run(Connection cn) throws SQLException, BOSException {
                CoreBaseCollection c = new CoreBaseCollection();
                for (String id : ids(cn, filter, sorter)) {
                    c.addObject(load(cn, entity, id, 1));
                }
                return c;
            }
        });
    }

    /**
     * This stub returns an empty collection without reading the table, whereas the host's business
     * objects return every object of the entity when called without a view.
     */
    public CoreBaseCollection getCollection() throws BOSException {
        return new CoreBaseCollection();
    }

    public CoreBaseInfo getValue(IObjectPK pk) throws BOSException, EASBizException {
        return getValue(pk, null);
    }

    /**
     * The selector is ignored in this stub: every property is loaded, with referenced objects one
     * level deep and entries always included. In the host server, a selector limits which
     * properties are loaded.
     */
    public CoreBaseInfo getValue(final IObjectPK pk, SelectorItemCollection selector) throws BOSException, EASBizException {
        CoreBaseInfo info = (CoreBaseInfo) tx(new Work() {
            public Object run(Connection cn) throws SQLException, BOSException {
                return load(cn, entity, String.valueOf(pk), 1);
            }
        });
        if (info == null) {
            throw new EASBizException(entity.getAlias() + "(" + entity.getFullName() + ") has no object with id " + pk);
        }
        return info;
    }

    public IObjectPK[] getPKList(final FilterInfo filter, final SorterItemCollection sorter) throws BOSException, EASBizException {
        return (IObjectPK[]) tx(new Work() {
            public Object run(Connection cn) throws SQLException, BOSException {
                return pks(ids(cn, filter, sorter));
            }
        });
    }

    public boolean exists(final IObjectPK pk) throws BOSException, EASBizException {
        return (Boolean) tx(new Work() {
            public Object run(Connection cn) throws SQLException, BOSException {
                return !rows(cn, "SELECT FID FROM " + table(entity) + " WHERE FID = ?", String.valueOf(pk)).isEmpty();
            }
        });
    }

    // ---- business methods

    public IObjectPK addnew(CoreBaseInfo info) throws BOSException, EASBizException {
        return store("addnew", info, 0);
    }

    public IObjectPK save(CoreBaseInfo info) throws BOSException, EASBizException {
        return store("save", info, 0);
    }

    public IObjectPK submit(CoreBaseInfo info) throws BOSException, EASBizException {
        return store("submit", info, 2);
    }

    public void update(IObjectPK pk, CoreBaseInfo info) throws BOSException, EASBizException {
        store("update", pk, info);
    }

    public void cancel(IObjectPK pk, CoreBaseInfo info) throws BOSException, EASBizException {
        store("cancel", pk, info);
    }

    public void cancelCancel(IObjectPK pk, CoreBaseInfo info) throws BOSException, EASBizException {
        store("cancelCancel", pk, info);
    }

    public void revise(IObjectPK pk, CoreBaseInfo info) throws BOSException, EASBizException {
        store("revise", pk, info);
    }

    public void delete(final IObjectPK pk) throws BOSException, EASBizException {
        biz("delete", new Object[] {pk}, new Work() {
            public Object run(Connection cn) throws SQLException, BOSException {
                remove(cn, entity, String.valueOf(pk));
                return null;
            }
        });
    }

    public IObjectPK[] delete(FilterInfo filter) throws BOSException, EASBizException {
        IObjectPK[] list = getPKList(filter, null);
        for (IObjectPK pk : list) {
            delete(pk);
        }
        return list;
    }

    public void audit(IObjectPK pk) throws BOSException, EASBizException {
        status("audit", pk, 4);
    }

    public void unAudit(IObjectPK pk) throws BOSException, EASBizException {
        status("unAudit", pk, 1);
    }

    private IObjectPK store(String method, final CoreBaseInfo info, final int status) throws BOSException {
        return (IObjectPK) biz(method, new Object[] {info}, new Work() {
            public Object run(Connection cn) throws SQLException, BOSException {
                String id = write(cn, entity, info, null);
                if (status != 0) {
                    setStatus(cn, id, status, info);
                }
                return new ObjectUuidPK(id);
            }
        });
    }

    private void store(String method, final IObjectPK pk, final CoreBaseInfo info) throws BOSException {
        if (pk != null && info.get("id") == null) {
            info.put("id", BOSUuid.read(pk.toString()));
        }
        biz(method, new Object[] {pk, info}, new Work() {
            public Object run(Connection cn) throws SQLException, BOSException {
                return write(cn, entity, info, null);
            }
        });
    }

    private void status(String method, final IObjectPK pk, final int status) throws BOSException {
        biz(method, new Object[] {pk}, new Work() {
            public Object run(Connection cn) throws SQLException, BOSException {
                if (!setStatus(cn, String.valueOf(pk), status, null)) {
                    throw new BOSException(entity.getFullName() + " has no status property");
                }
                return null;
            }
        });
    }

    private boolean setStatus(Connection cn, String id, int status, IObjectValue info) throws SQLException, BOSException {
        PropertyInfo p = entity.getPropertyByNameRuntime("status");
        if (!(p instanceof OwnPropertyInfo) || p.getMappingField() == null) {
            return false;
        }
        update(cn, "UPDATE " + table(entity) + " SET " + p.getMappingField().getName() + " = ? WHERE FID = ?", status, id);
        if (info != null) {
            info.put(p.getName(), value((OwnPropertyInfo) p, status));
        }
        return true;
    }

    /** Runs the registered services before (mode 0) and after (mode 1) the work, which runs in one transaction. */
    private Object biz(String method, Object[] args, Work work) throws BOSException {
        service(method, args, 0);
        Object r = tx(work);
        service(method, args, 1);
        return r;
    }

    private void service(String method, Object[] args, int mode) throws BOSException {
        String pk = entity.getFullName() + "." + method;
        for (MethodInfo m : entity.getAllMethodsRuntime()) {
            if (m.getName().equals(method) && m.getParameters().size() == args.length) {
                pk = m.getInnerID();
                break;
            }
        }
        Object[] params = new Object[args.length + 1];
        params[0] = ctx;
        System.arraycopy(args, 0, params, 1, args.length);
        ServiceContext sc = new ServiceContext(entity.getType(), MetaDataTypeList.ENTITY, MetaDataPK.create(pk), params);
        sc.setExecutionMode(mode);
        ServiceManagerFactory.getServiceManager().execute(sc);
    }

    private Object tx(Work work) throws BOSException {
        Connection cn = DbConnector.getConnection(ctx);
        try {
            boolean auto = cn.getAutoCommit();
            cn.setAutoCommit(false);
            try {
                Object r = work.run(cn);
                cn.commit();
                return r;
            } catch (SQLException | BOSException | RuntimeException e) {
                cn.rollback();
                throw e;
            } finally {
                cn.setAutoCommit(auto);
            }
        } catch (SQLException e) {
            throw new BOSException(e.getMessage(), e);
        } finally {
            try {
                cn.close();
            } catch (SQLException e) {
                // closing a used connection; nothing left to undo
            }
        }
    }

    // ---- metadata helpers

    private static String table(EntityObjectInfo e) throws BOSException {
        if (e.getTable() == null) {
            throw new BOSException("entity " + e.getFullName() + " has no table");
        }
        return e.getTable().getName();
    }

    private static RelationshipInfo rel(PropertyInfo p) {
        return p instanceof LinkPropertyInfo ? ((LinkPropertyInfo) p).getRelationship() : null;
    }

    private static boolean isEntries(PropertyInfo p) {
        RelationshipInfo r = rel(p);
        return r != null && CardinalityType.isUnbounded(r.getSupplierCardinality()) && p.getMappingField() == null;
    }

    private static boolean isParentLink(PropertyInfo p) {
        RelationshipInfo r = rel(p);
        return r != null && CardinalityType.isUnbounded(r.getSupplierCardinality()) && p.getMappingField() != null;
    }

    /** The entity a link points at: the supplier of a reference, the header of an entry's parent link. */
    private static EntityObjectInfo target(PropertyInfo p) {
        return isParentLink(p) ? rel(p).getClientObject() : rel(p).getSupplierObject();
    }

    private static String parentColumn(PropertyInfo entries) throws BOSException {
        PropertyInfo back = rel(entries).getSupplierProperty();
        if (back == null || back.getMappingField() == null) {
            throw new BOSException("entries " + entries.getName() + " have no parent column");
        }
        return back.getMappingField().getName();
    }

    private static String column(EntityObjectInfo e, PropertyInfo p) throws BOSException {
        ColumnInfo c = p.getMappingField();
        if (c == null) {
            throw new BOSException("property " + p.getName() + " of " + e.getFullName() + " has no column");
        }
        return c.isMultilingual() ? c.getName() + "_L2" : c.getName();
    }

    private static PropertyInfo property(EntityObjectInfo e, String name) throws BOSException {
        PropertyInfo p = e.getPropertyByNameRuntime(name);
        if (p == null) {
            throw new BOSException("entity " + e.getFullName() + " has no property " + name);
        }
        return p;
    }

    private BizEnumInfo enumType(OwnPropertyInfo p) {
        if (p.getEnumType() == null && p.getMetaDataRef() != null) {
            return MetaDataLoaderFactory.getMetaDataLoader(ctx).getEnum(MetaDataPK.create(p.getMetaDataRef()));
        }
        return p.getEnumType();
    }

    // ---- loading

    private CoreBaseInfo load(Connection cn, EntityObjectInfo e, String id, int depth) throws SQLException, BOSException {
        List<Map<String, Object>> rows = rows(cn, "SELECT * FROM " + table(e) + " WHERE FID = ?", id);
        return rows.isEmpty() ? null : fill(cn, e, rows.get(0), depth);
    }

    /** depth > 0 loads referenced objects fully, else only their id; entries are always loaded. */
    private CoreBaseInfo fill(Connection cn, EntityObjectInfo e, Map<String, Object> row, int depth) throws SQLException, BOSException {
        CoreBaseInfo info = newInfo(e);
        for (PropertyInfo p : e.getInheritedNoDuplicatedProperties()) {
            ColumnInfo c = p.getMappingField();
            String n = p.getName();
            if (isEntries(p)) {
                EntityObjectInfo en = rel(p).getSupplierObject();
                IObjectCollection coll = newCollection(en);
                PropertyInfo seq = en.getPropertyByNameRuntime("seq");
                String order = seq != null && seq.getMappingField() != null ? " ORDER BY " + seq.getMappingField().getName() : "";
                for (Map<String, Object> r : rows(cn, "SELECT * FROM " + table(en) + " WHERE " + parentColumn(p) + " = ?" + order,
                        row.get("fid"))) {
                    coll.addObject(fill(cn, en, r, depth));
                }
                info.put(n, coll);
            } else if (c != null && c.isMultilingual()) {
                for (int i = 1; i <= 3; i++) {
                    info.put(n + "_l" + i, row.get(c.getName().toLowerCase() + "_l" + i));
                }
            } else if (c != null) {
                Object v = row.get(c.getName().toLowerCase());
                if (p instanceof LinkPropertyInfo) {
                    CoreBaseInfo ref = v == null || depth <= 0 || isParentLink(p) ? null : load(cn, target(p), v.toString(), depth - 1);
                    if (ref == null && v != null) {
                        ref = newInfo(target(p));
                        ref.put("id", BOSUuid.read(v.toString()));
                    }
                    info.put(n, ref);
                } else {
                    info.put(n, p instanceof OwnPropertyInfo ? value((OwnPropertyInfo) p, v) : v);
                }
            }
        }
        return info;
    }

    private Object value(OwnPropertyInfo p, Object v) {
        DataType t = p.getDataType();
        if (v == null || t == null) {
            return v;
        }
        switch (t) {
            case BOID:
                return BOSUuid.read(v.toString());
            case INTEGER:
                return v instanceof Number ? ((Number) v).intValue() : v;
            case LONG:
                return v instanceof Number ? ((Number) v).longValue() : v;
            case FLOAT:
                return v instanceof Number ? ((Number) v).floatValue() : v;
            case DOUBLE:
                return v instanceof Number ? ((Number) v).doubleValue() : v;
            case DECIMAL:
                return v instanceof BigDecimal ? v : new BigDecimal(v.toString());
            case ENUM:
                BizEnumInfo en = enumType(p);
                for (int i = 0; en != null && en.getEnumValue() != null && i < en.getEnumValue().size(); i++) {
                    BizEnumValueInfo ev = en.getEnumValue().get(i);
                    if (String.valueOf(ev.getValue()).equals(v.toString())) {
                        return new EnumValue(ev.getName(), ev.getAlias(), ev.getValue());
                    }
                }
                return v;
            default:
                return v;
        }
    }

    /** A new value object of the entity's value class, typed with its bostype. */
    public static CoreBaseInfo newInfo(EntityObjectInfo e) throws BOSException {
        try {
            CoreBaseInfo info = e.getObjectValueClass() == null ? new CoreBaseInfo()
                    : (CoreBaseInfo) Class.forName(e.getObjectValueClass()).newInstance();
            info.setBOSType(e.getType());
            return info;
        } catch (ReflectiveOperationException | ClassCastException x) {
            throw new BOSException("cannot create value object of " + e.getFullName(), x);
        }
    }

    private static IObjectCollection newCollection(EntityObjectInfo e) throws BOSException {
        try {
            return (IObjectCollection) e.getObjectCollectionClazzRuntime().newInstance();
        } catch (ReflectiveOperationException | RuntimeException x) {
            return new CoreBaseCollection();
        }
    }

    // ---- writing

    private static boolean has(IObjectValue info, String key) {
        return info instanceof CoreBaseInfo ? ((CoreBaseInfo) info).keyValues().containsKey(key) : info.get(key) != null;
    }

    /** Inserts or updates the object's row (and its entries), assigning an id when it has none; returns the id. */
    private String write(Connection cn, EntityObjectInfo e, IObjectValue info, String parentId) throws SQLException, BOSException {
        Object idv = info.get("id");
        if (idv == null) {
            idv = BOSUuid.create(e.getType().toString());
            info.put("id", idv);
        }
        if (info instanceof CoreBaseInfo && info.getBOSType() == null) {
            ((CoreBaseInfo) info).setBOSType(e.getType());
        }
        String id = idv.toString();
        List<String> cols = new ArrayList<String>();
        List<Object> vals = new ArrayList<Object>();
        for (PropertyInfo p : e.getInheritedNoDuplicatedProperties()) {
            ColumnInfo c = p.getMappingField();
            String n = p.getName();
            if (c == null || n.equals("id")) {
                continue;
            }
            if (isParentLink(p)) {
                if (parentId != null) {
                    cols.add(c.getName());
                    vals.add(parentId);
                }
            } else if (c.isMultilingual()) {
                for (int i = 1; i <= 3; i++) {
                    String k = n + "_l" + i;
                    if (has(info, k) || (i == 2 && has(info, n))) {
                        cols.add(c.getName() + "_L" + i);
                        vals.add(i == 2 && has(info, n) ? info.get(n) : info.get(k));
                    }
                }
            } else if (has(info, n)) {
                cols.add(c.getName());
                vals.add(param(p, info.get(n)));
            }
        }
        StringBuilder sql = new StringBuilder();
        if (!rows(cn, "SELECT FID FROM " + table(e) + " WHERE FID = ?", id).isEmpty()) {
            if (!cols.isEmpty()) {
                for (String col : cols) {
                    sql.append(sql.length() == 0 ? "" : ", ").append(col).append(" = ?");
                }
                vals.add(id);
                update(cn, "UPDATE " + table(e) + " SET " + sql + " WHERE FID = ?", vals.toArray());
            }
        } else {
            for (String col : cols) {
                sql.append(", ").append(col);
            }
            vals.add(0, id);
            update(cn, "INSERT INTO " + table(e) + " (FID" + sql + ") VALUES (?" + new String(new char[cols.size()]).replace("\0", ", ?")
                    + ")", vals.toArray());
        }
        for (PropertyInfo p : e.getInheritedNoDuplicatedProperties()) {
            if (isEntries(p) && has(info, p.getName())) {
                writeEntries(cn, p, (IObjectCollection) info.get(p.getName()), id);
            }
        }
        return id;
    }

    private void writeEntries(Connection cn, PropertyInfo p, IObjectCollection coll, String id) throws SQLException, BOSException {
        EntityObjectInfo en = rel(p).getSupplierObject();
        Set<String> kept = new HashSet<String>();
        for (int i = 0; coll != null && i < coll.size(); i++) {
            IObjectValue entry = coll.getObject(i);
            Object eid = entry.get("id");
            if (eid == null || !kept.contains(eid.toString())) {
                kept.add(write(cn, en, entry, id));
            }
        }
        for (Map<String, Object> r : rows(cn, "SELECT FID FROM " + table(en) + " WHERE " + parentColumn(p) + " = ?", id)) {
            if (!kept.contains(String.valueOf(r.get("fid")))) {
                remove(cn, en, String.valueOf(r.get("fid")));
            }
        }
    }

    private void remove(Connection cn, EntityObjectInfo e, String id) throws SQLException, BOSException {
        for (PropertyInfo p : e.getInheritedNoDuplicatedProperties()) {
            if (isEntries(p)) {
                EntityObjectInfo en = rel(p).getSupplierObject();
                for (Map<String, Object> r : rows(cn, "SELECT FID FROM " + table(en) + " WHERE " + parentColumn(p) + " = ?", id)) {
                    remove(cn, en, String.valueOf(r.get("fid")));
                }
            }
        }
        update(cn, "DELETE FROM " + table(e) + " WHERE FID = ?", id);
    }

    /** A value as a statement parameter: objects by id, enums by value (an enum name is accepted too). */
    private Object param(PropertyInfo p, Object v) {
        if (v instanceof IObjectValue) {
            v = ((IObjectValue) v).get("id");
        }
        if (v instanceof EnumValue) {
            return ((EnumValue) v).getValue();
        }
        if (v instanceof Enum) {
            v = ((Enum) v).getName();
        }
        if (v instanceof BOSUuid || v instanceof IObjectPK) {
            return v.toString();
        }
        if (v instanceof java.util.Date && !(v instanceof java.sql.Date || v instanceof java.sql.Time || v instanceof Timestamp)) {
            return new Timestamp(((java.util.Date) v).getTime());
        }
        if (v instanceof String && p instanceof OwnPropertyInfo && ((OwnPropertyInfo) p).getDataType() == DataType.ENUM) {
            BizEnumInfo en = enumType((OwnPropertyInfo) p);
            for (int i = 0; en != null && en.getEnumValue() != null && i < en.getEnumValue().size(); i++) {
                if (v.equals(en.getEnumValue().get(i).getName())) {
                    return en.getEnumValue().get(i).getValue();
                }
            }
        }
        return v;
    }

    // ---- filters

    private List<String> ids(Connection cn, FilterInfo filter, SorterItemCollection sorter) throws SQLException, BOSException {
        List<Object> params = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder("SELECT FID FROM ").append(table(entity));
        String where = where(entity, filter, params);
        if (where.length() > 0) {
            sql.append(" WHERE ").append(where);
        }
        for (int i = 0; sorter != null && i < sorter.size(); i++) {
            SorterItemInfo s = sorter.get(i);
            sql.append(i == 0 ? " ORDER BY " : ", ").append(column(entity, property(entity, s.getPropertyName())))
                    .append(s.getSortType() == SortType.DESCEND ? " DESC" : " ASC");
        }
        List<String> ids = new ArrayList<String>();
        for (Map<String, Object> r : rows(cn, sql.toString(), params.toArray())) {
            ids.add(String.valueOf(r.get("fid")));
        }
        return ids;
    }

    private static IObjectPK[] pks(List<String> ids) {
        IObjectPK[] pks = new IObjectPK[ids.size()];
        for (int i = 0; i < pks.length; i++) {
            pks[i] = new ObjectUuidPK(ids.get(i));
        }
        return pks;
    }

    /** The items combined by the mask ("#0 and (#1 or #2)"); no mask means all items joined by AND. */
    private String where(EntityObjectInfo e, FilterInfo f, List<Object> params) throws BOSException {
        if (f == null || f.getFilterItems().isEmpty()) {
            return "";
        }
        List<String> conds = new ArrayList<String>();
        List<List<Object>> args = new ArrayList<List<Object>>();
        for (FilterItemInfo item : f.getFilterItems()) {
            List<Object> a = new ArrayList<Object>();
            conds.add(cond(e, item.getPropertyName(), item.getCompareType(), item.getCompareValue(), a));
            args.add(a);
        }
        String mask = f.getMaskString();
        if (mask == null || mask.trim().isEmpty()) {
            StringBuilder m = new StringBuilder("#0");
            for (int i = 1; i < conds.size(); i++) {
                m.append(" and #").append(i);
            }
            mask = m.toString();
        }
        StringBuilder sql = new StringBuilder();
        Matcher m = MASK.matcher(mask);
        int pos = 0;
        while (pos < mask.length()) {
            if (!m.find(pos) || m.start() != pos) {
                throw new BOSException("invalid filter mask: " + mask);
            }
            pos = m.end();
            if (m.group(1) != null) {
                int i = Integer.parseInt(m.group(1));
                if (i >= conds.size()) {
                    throw new BOSException("filter mask " + mask + " names a missing item #" + i);
                }
                sql.append('(').append(conds.get(i)).append(')');
                params.addAll(args.get(i));
            } else if (m.group().trim().length() > 0) {
                sql.append(' ').append(m.group().toUpperCase()).append(' ');
            }
        }
        return sql.toString();
    }

    /** One condition on a property path: references and entries lead into sub-selects on their tables. */
    private String cond(EntityObjectInfo e, String path, CompareType type, Object value, List<Object> params) throws BOSException {
        int dot = path == null ? -1 : path.indexOf('.');
        PropertyInfo p = property(e, dot < 0 ? path : path.substring(0, dot));
        String rest = dot < 0 ? null : path.substring(dot + 1);
        if (rest != null && isEntries(p)) {
            EntityObjectInfo en = rel(p).getSupplierObject();
            return "FID IN (SELECT " + parentColumn(p) + " FROM " + table(en) + " WHERE " + cond(en, rest, type, value, params) + ")";
        }
        if (rest != null && p instanceof LinkPropertyInfo && !rest.equals("id")) {
            EntityObjectInfo t = target(p);
            return column(e, p) + " IN (SELECT FID FROM " + table(t) + " WHERE " + cond(t, rest, type, value, params) + ")";
        }
        String col = column(e, p);
        if (type == CompareType.INCLUDE || type == CompareType.NOTINCLUDE) {
            Collection<?> c = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
            if (c.isEmpty()) {
                return type == CompareType.INCLUDE ? "1 = 0" : "1 = 1";
            }
            StringBuilder s = new StringBuilder(col).append(' ').append(type.toSql()).append(" (");
            for (Object o : c) {
                s.append(s.charAt(s.length() - 1) == '(' ? "?" : ", ?");
                params.add(param(p, o));
            }
            return s.append(')').toString();
        }
        if (value == null) {
            return col + (type == CompareType.NOTEQUALS ? " IS NOT NULL" : " IS NULL");
        }
        params.add(param(p, value));
        return col + " " + (type == null ? CompareType.EQUALS : type).toSql() + " ?";
    }

    // ---- JDBC

    private static List<Map<String, Object>> rows(Connection cn, String sql, Object... args) throws SQLException {
        PreparedStatement ps = cn.prepareStatement(sql);
        try {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            return SQL.rows(ps.executeQuery());
        } finally {
            ps.close();
        }
    }

    private static int update(Connection cn, String sql, Object... args) throws SQLException {
        PreparedStatement ps = cn.prepareStatement(sql);
        try {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            return ps.executeUpdate();
        } finally {
            ps.close();
        }
    }
}
