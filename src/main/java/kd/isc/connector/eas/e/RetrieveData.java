/*
 * Handles the "retrieve_data" command for a named EAS entity, after checking read permission. It
 * builds one parameterized SQL query that selects the main table's fid. Dotted link filters add
 * left joins, the filter list becomes the where clause, and sort fields become an order by. It
 * counts the matching rows, loads each object by its fid through the entity's business object,
 * turns it into a map shaped by "requires", and sends the maps back in batches. While the SQL is
 * built, the table-to-alias map and the parallel values/types lists are shared across the helper
 * calls. The generateFilter and generateSorter methods express the same request as BOS FilterInfo
 * and SorterItemCollection objects.
 */
package kd.isc.connector.eas.e;

import com.alibaba.fastjson.JSON;
import com.kingdee.bos.BOSObjectFactory;
import com.kingdee.bos.Context;
import com.kingdee.bos.dao.IObjectCollection;
import com.kingdee.bos.dao.IObjectValue;
import com.kingdee.bos.dao.ormapping.ObjectUuidPK;
import com.kingdee.bos.metadata.IMetaDataLoader;
import com.kingdee.bos.metadata.MetaDataLoaderFactory;
import com.kingdee.bos.metadata.MetaDataPK;
import com.kingdee.bos.metadata.data.ColumnInfo;
import com.kingdee.bos.metadata.data.SortType;
import com.kingdee.bos.metadata.entity.CardinalityType;
import com.kingdee.bos.metadata.entity.EntityObjectInfo;
import com.kingdee.bos.metadata.entity.FilterInfo;
import com.kingdee.bos.metadata.entity.FilterItemInfo;
import com.kingdee.bos.metadata.entity.LinkPropertyInfo;
import com.kingdee.bos.metadata.entity.PropertyInfo;
import com.kingdee.bos.metadata.entity.RelationshipInfo;
import com.kingdee.bos.metadata.entity.SelectorItemCollection;
import com.kingdee.bos.metadata.entity.SorterItemCollection;
import com.kingdee.bos.metadata.entity.SorterItemInfo;
import com.kingdee.bos.metadata.query.util.CompareType;
import com.kingdee.bos.service.job.util.DbConnector;
import com.kingdee.bos.util.BOSUuid;
import com.kingdee.eas.framework.CoreBaseInfo;
import com.kingdee.eas.framework.ICoreBase;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.isc.connector.eas.EasSideError;
import kd.isc.connector.eas.TableUtil;
import kd.isc.connector.eas.Util;
import kd.isc.iscb.util.connector.server.CommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.connector.server.Returns;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DataTypeUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

public class RetrieveData implements CommandExecutor {
	private static final String LIKE = "like";
	private static final String NOT_LIKE = "not like";
	private static final String FILTER_RIGHT_BRACKET = "filter_right_bracket";
	private static final String FILTER_LEFT_BRACKET = "filter_left_bracket";
	/**
	 * The default comparison branch writes an operator into the SQL text as is only when it is one
	 * of these six, after trimming; any other operator is rejected.
	 */
	private static final Set<String> COMPARE_OPERATORS = new HashSet<String>(
			Arrays.asList("=", "<>", ">", ">=", "<", "<="));
	/**
	 * Rows per partial result. A batch is also flushed early once more than 5000 ms have passed
	 * since the last flush.
	 */
	public static final int BATCH_SIZE = 100;

	/**
	 * Builds the whole SQL text and its bind lists before opening a connection. Errors in the
	 * filters or sort fields are therefore thrown unwrapped, while failures inside the try block
	 * are wrapped as SQL query failures.
	 */
	public void exec(ConnectorContext ctx, Map<String, Object> params, Returns returns) {
		String entity = D.s(params.get("entity"));
		if (!ctx.isValid(entity, ConnectorContext.Operation.READ))
			throw EasSideError.OUT_OF_PERMISSION.create(new String[] { entity });

		Context bos_context = Util.generateBosCtx(ctx, null);
		IMetaDataLoader loader = MetaDataLoaderFactory.getMetaDataLoader(bos_context);
		EntityObjectInfo en = loader.getEntity(MetaDataPK.create(entity));
		if (en == null || en.getType() == null) {
			throw new IscBizException("找不到EAS实体:" + entity);
		}

		// 查询主表的fid，过滤条件与排序以参数化语句拼接
		Map<String, String> tableNameToAsName = new HashMap<String, String>();
		// The main table must be mapped to t0 before any filter is parsed, because getSqlFieldName
		// looks up the alias by table name.
		tableNameToAsName.put(en.getTable().getName(), "t0");
		StringBuilder sql = new StringBuilder("select t0.fid from " + en.getTable().getName() + " t0 ");

		// values and types stay parallel: entry n of each belongs to the n-th "?" written into the
		// SQL, in the order the filters are parsed.
		List<Object> values = new ArrayList<>();
		List<Integer> types = new ArrayList<>();
		// The returned text holds every left join first and then " where ...", so it fits between
		// the from clause and the order by.
		String joinAndWhere = parseJoinAndWhere(bos_context, en, params, tableNameToAsName, values, types);
		String orderby = createOrderBy(en, params);
		sql.append(joinAndWhere);
		sql.append(orderby);

		Connection cn = null;
		ObjectReader<DataRow> reader = null;
		try {
			// The flag is set before any query runs and is reset in the finally block, so it is
			// also cleared when loading fails.
			bos_context.put("disablePermissionForKScript", Boolean.TRUE);
			cn = DbConnector.getConnection(bos_context);
			// The count runs the same SQL with the same bind values, and that total is reported
			// with every batch.
			long count = DbUtil.executeCount(cn, sql.toString(), values, types);
			ICoreBase finder = (ICoreBase) BOSObjectFactory.createBOSObject(bos_context, en.getType());
			Map<String, Object> requires = (Map<String, Object>) params.get("requires");
			SelectorItemCollection selectors = generateSelector(requires);
			List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

			reader = DbUtil.executeQuery(cn, sql.toString(), values, types);
			long start = System.currentTimeMillis();
			for (DataRow row = reader.read(); row != null; row = reader.read()) {
				String fid = D.s(row.get("fid"));
				// Each fid triggers its own getValue load, limited to the fields named by the
				// selector built from "requires".
				CoreBaseInfo info = finder.getValue(new ObjectUuidPK(BOSUuid.read(fid)), selectors);
				Map<String, Object> item = formatInfo(requires, bos_context, info);
				data.add(item);
				long timespan = (System.currentTimeMillis() - start);

				// 满一批或超过5秒就先输出一批
				if (data.size() >= BATCH_SIZE || timespan > 5000) {
					// Example: with 250 quick rows, batches of 100 and 100 go out with hasMore
					// true, then 50 with hasMore false. With exactly 100 rows, the full batch goes
					// out with true and an empty final batch follows.
					output(returns, data, count, true);
					start = System.currentTimeMillis();
					data = new ArrayList<Map<String, Object>>();
				}
			}
			// This final call always happens, so a query with no rows still returns count 0, empty
			// data and hasMore false.
			output(returns, data, count, false);
		} catch (Exception e) {
			throw DatabaseError.SQL_QUERY_FAILURE.wrap(e);
		} finally {
			bos_context.put("disablePermissionForKScript", Boolean.FALSE);
			DbUtil.close(reader);
			DbUtil.close(cn, false);
		}
	}

	/**
	 * When the flag is set, looks up the attachment list by the item's "id" value and stores it
	 * under "$file_list" in the same map.
	 */
	public static void handleAttachment(Context bos_context, boolean needAttachment, Map<String, Object> item) {
		if (needAttachment) {// 是否需要附件, -file_list
			List<Map<String, Object>> fileList = RetrieveAttachList.retrieveAttachInfo(bos_context, id(item));
			item.put("$file_list", fileList);
		}
	}

	private static String id(Map<String, Object> item) {
		return D.s(item.get("id"));
	}

	/**
	 * Each filter item adds an optional left bracket, its condition ("1=1" when the value is "*"),
	 * and an optional right bracket. Its filter_link ("OR", otherwise and) joins it to the next
	 * item, so the last item's link is ignored. Example: A with link OR followed by B gives "A or
	 * B". An empty list returns "", and no joins can exist without filters.
	 */
	private String parseJoinAndWhere(Context bos_context, EntityObjectInfo en, Map<String, Object> params,
			Map<String, String> tableNameToAsName, List<Object> values, List<Integer> types) {
		StringBuilder filter = new StringBuilder();
		StringBuilder join = new StringBuilder();
		Collection<Map<String, Object>> filters = (Collection<Map<String, Object>>) params.get("filter");
		int i = 0;
		for (Map<String, Object> filterItem : filters) {
			if (filterItem.get(FILTER_LEFT_BRACKET) != null)
				filter.append(bracket(filterItem.get(FILTER_LEFT_BRACKET), '('));
			Object value = filterItem.get("filter_value");
			if ("*".equals(value)) {
				filter.append(" 1=1 ");
			} else {
				String filterColumn = D.s(filterItem.get("filter_column"));
				innerParseJoinAndWhere(bos_context, en, tableNameToAsName, values, types, filter, join, filterItem, value,
						filterColumn);
			}
			if (filterItem.get(FILTER_RIGHT_BRACKET) != null)
				filter.append(bracket(filterItem.get(FILTER_RIGHT_BRACKET), ')'));
			if (i < filters.size() - 1)
				filter.append("OR".equals(filterItem.get("filter_link")) ? " or " : " and ");
			i++;
		}
		if (filter.length() > 0)
			return join.toString() + " where " + filter.toString();
		else
			return "";
	}

	/**
	 * Bracket text goes into the SQL as is, so it may hold only the expected bracket character and
	 * whitespace. For example, "(( " passes and "(x" throws.
	 */
	private static String bracket(Object value, char expected) {
		String s = D.s(value);
		for (int k = 0; k < s.length(); k++) {
			char ch = s.charAt(k);
			if (ch != expected && !Character.isWhitespace(ch))
				throw new IllegalArgumentException("非法括号（" + s + "）.");
		}
		return s;
	}

	/**
	 * A column without a dot is a property of the current entity, compared on that entity's
	 * current alias. For a dotted column such as "customer.number", the first segment must be a
	 * link property, and the rest is resolved recursively against the linked entity.
	 */
	private void innerParseJoinAndWhere(Context bos_context, EntityObjectInfo en,
			Map<String, String> tableNameToAsName, List<Object> values, List<Integer> types, StringBuilder filter,
			StringBuilder join, Map<String, Object> filterItem, Object value, String filterColumn) {
		if (filterColumn.indexOf(".") < 0) {
			String sqlFieldName = getSqlFieldName(en, tableNameToAsName, filterColumn);
			filter.append(sqlFieldName + " ");
			String filter_compare = ((String) filterItem.get("filter_compare"));
			innerCondition(bos_context, en, values, types, filter, value, filterColumn, filter_compare);
		} else {
			String propName = filterColumn.substring(0, filterColumn.indexOf("."));
			PropertyInfo refprop = en.getPropertyByNameRuntime(propName);
			if (refprop instanceof LinkPropertyInfo) {
				RelationshipInfo rs = ((LinkPropertyInfo) refprop).getRelationship();
				parseLinkProperty(bos_context, en, tableNameToAsName, values, types, filter, join, filterItem, value,
						filterColumn, propName, rs);
			} else {
				throw new IscBizException(en + "的属性[" + propName + "]不是连接属性，请不要使用[.]做分隔");
			}
		}
	}

	/**
	 * Only links whose supplier side is one or zero-to-one are joined; links to many rows
	 * (entries) are rejected.
	 */
	private void parseLinkProperty(Context bos_context, EntityObjectInfo en, Map<String, String> tableNameToAsName,
			List<Object> values, List<Integer> types, StringBuilder filter, StringBuilder join,
			Map<String, Object> filterItem, Object value, String filterColumn, String propName, RelationshipInfo rs) {
		CardinalityType type = rs.getSupplierCardinality();
		EntityObjectInfo supplierObject = rs.getSupplierObject();
		if (type == CardinalityType.ONE || type == CardinalityType.ZERO_TO_ONE) {
			String refTableName = supplierObject.getTable().getName();
			// A join is keyed by the link column it follows, so two links into one table get a join
			// each, and a link to the entity itself adds none. Aliases are "t" plus the current map
			// size, so they stay distinct. While the rest of the column is resolved, the linked
			// table's name stands for this link's alias.
			String linkColumn = getSqlFieldName(en, tableNameToAsName, propName);
			// Example: main table at t0 and filter "customer.name". The link column t0.<customer
			// column> is a new key and gets "t1", which makes the map size 2. The customer table
			// is then mapped to t1, so the next new link gets "t3". A self-link such as
			// "parent.id" keys on the main table itself, which is already mapped, so no join is
			// added.
			String joinKey = en.equals(supplierObject) ? refTableName : linkColumn;
			boolean newJoin = !tableNameToAsName.containsKey(joinKey);
			if (newJoin)
				tableNameToAsName.put(joinKey, "t" + tableNameToAsName.size());
			// The previous alias of the linked table is kept here, so it can be put back after the
			// nested condition is parsed.
			String outerAlias = tableNameToAsName.put(refTableName, tableNameToAsName.get(joinKey));
			if (newJoin) {
				// $property_name.$property_name.$property_name' 多级链接
				join.append(" left join ");
				join.append(refTableName);
				join.append(" " + tableNameToAsName.get(refTableName));
				join.append(" on " + linkColumn);
				join.append(" = ");
				// This resolves on the new alias because the linked table was remapped just above.
				// The join condition compares the link column with the supplier property's column.
				join.append(getSqlFieldName(supplierObject, tableNameToAsName, rs.getSupplierProperty().getName()));
			}
			String column = getFilterColumn(en, supplierObject, filterColumn, propName);
			innerParseJoinAndWhere(bos_context, supplierObject, tableNameToAsName, values, types, filter, join,
					filterItem, value, column);
			// When the table had no earlier alias, its mapping stays on the alias just used.
			if (outerAlias != null)
				tableNameToAsName.put(refTableName, outerAlias);
		} else {
			throw new IscBizException("不支持分录过滤条件");
		}
	}

	/**
	 * Drops the first path segment. For a link back to the same entity type, only "id" is
	 * accepted, and it is turned into the link property itself. The condition then compares the
	 * link column on the current alias instead of joining.
	 */
	private String getFilterColumn(EntityObjectInfo en, EntityObjectInfo supplierObject, String filterColumn,
			String propName) {
		String column = filterColumn.substring(filterColumn.indexOf(".") + 1);
		if (en.equals(supplierObject)) {
			if ("id".equalsIgnoreCase(column)) {
				return propName;
			} else {
				throw new IscBizException(
						"当过滤条件引用的实体与主实体是相同类型【" + en.getDisplayName() + ":" + en.getRealFullName() + "】时，不支持使用非id的关联字段。当前过滤条件【"
								+ filterColumn + "】，可改为使用【" + propName + ".id】。");
			}
		} else {
			return column;
		}
	}

	/**
	 * Appends the operator and placeholders after the column text that the caller already wrote.
	 * Each "?" gets one value and one type. Operator names are compared case-sensitively.
	 */
	private void innerCondition(Context bos_context, EntityObjectInfo en, List<Object> values, List<Integer> types,
			StringBuilder filter, Object outter, String filterColumn, String filter_compare) {
		ColumnInfo columnInfo = en.getPropertyByNameRuntime(filterColumn).getMappingField();
		Table table = TableUtil.getTable(bos_context.getAIS(), en.getTable().getName());
		// The bind type comes from the physical column the condition compares, the _l2 one for a
		// multilingual field, found by its lowercased name.
		String columnName = columnInfo.isMultilingual() ? columnInfo.getName() + "_l2" : columnInfo.getName();
		int sqlType = table.getField(columnName.toLowerCase()).getSqlType();
		if (filter_compare.equals("in")) {
			filter.append("in (");
			handleInOrNotIn(values, types, filter, outter, filterColumn, sqlType);
			filter.append(")");
		} else if (filter_compare.equals("not in")) {
			filter.append("not in(");
			handleInOrNotIn(values, types, filter, outter, filterColumn, sqlType);
			filter.append(")");
		} else {
			// For the like variants, the converted value is wrapped in % before binding. For
			// example, CONTAINS "abc" binds "%abc%" and ENDS_WITH binds "%abc".
			Object value = getValueForSave(outter, sqlType);
			if (filter_compare.equals("STARTS_WITH")) {
				filter.append(LIKE);
				values.add(value + "%");
				types.add(sqlType);
				filter.append(" ? ");
			} else if (filter_compare.equals("CONTAINS")) {
				filter.append(LIKE);
				values.add("%" + value + "%");
				types.add(sqlType);
				filter.append(" ? ");
			} else if (filter_compare.equals("ENDS_WITH")) {
				filter.append(LIKE);
				values.add("%" + value);
				types.add(sqlType);
				filter.append(" ? ");
			} else if (filter_compare.equals("NOT_STARTS_WITH")) {
				filter.append(NOT_LIKE);
				values.add(value + "%");
				types.add(sqlType);
				filter.append(" ? ");
			} else if (filter_compare.equals("NOT_CONTAINS")) {
				filter.append(NOT_LIKE);
				values.add("%" + value + "%");
				types.add(sqlType);
				filter.append(" ? ");
			} else if (filter_compare.equals("NOT_ENDS_WITH")) {
				filter.append(NOT_LIKE);
				values.add("%" + value);
				types.add(sqlType);
				filter.append(" ? ");
			} else if (filter_compare.equals("IS_NULL")) {
				// The null checks bind nothing and leave the input value unused.
				filter.append("is null");
			} else if (filter_compare.equals("IS_NOT_NULL")) {
				filter.append("is not null");
			} else {
				String operator = filter_compare.trim();
				if (!COMPARE_OPERATORS.contains(operator))
					throw new IllegalArgumentException("非法比较运算符（" + filter_compare + "）.");
				filter.append(operator);
				filter.append(" ? ");
				values.add(value);
				types.add(sqlType);
			}
		}
	}

	/**
	 * Converts a request value to the column's data type and then to its stored form; a value that
	 * narrows to null stays null.
	 */
	public Object getValueForSave(Object outter, int sqlType) {
		DataType dataType = DataTypeUtil.getDataType(sqlType);
		Object inner = dataType.narrow(outter);
		return inner == null ? null : dataType.forSave(inner);
	}

	/**
	 * Accepts a Java List or a string starting with "[" that fastjson parses as a JSON array. For
	 * example, "[1,2]" writes "?,?" and binds two values. Anything else is rejected.
	 */
	public void handleInOrNotIn(List<Object> values, List<Integer> types, StringBuilder filter, Object value,
			String filterColumn, int sqlType) {
		if (value instanceof List) {// 可能value就是list
			handleMultiParams(values, types, filter, sqlType, (List<?>) value);
		} else if (isArray(value)) {// 也可能value是"[a,b]"
			List<?> list = JSON.parseObject(value.toString(), List.class);
			handleMultiParams(values, types, filter, sqlType, list);
		} else {
			throw new IscBizException(filterColumn + "的值不是列表或数组，不能用in或not in。" + value);
		}
	}

	/**
	 * Writes comma-separated placeholders, converting each element with the same column type.
	 */
	public void handleMultiParams(List<Object> values, List<Integer> types, StringBuilder filter, int sqlType,
			List<?> list) {
		for (int i = 0; i < list.size(); i++) {
			if (i > 0)
				filter.append(",");
			filter.append("?");
			types.add(sqlType);
			values.add(getValueForSave(list.get(i), sqlType));
		}
	}

	/**
	 * Only the first character is checked, so a string with leading spaces is not treated as an
	 * array.
	 */
	private boolean isArray(Object value) {
		if (value instanceof String) {
			if (value.toString().startsWith("["))
				return true;
		}
		return false;
	}

	/**
	 * Resolves the property to its mapped column, uses the _l2 column for multilingual fields, and
	 * prefixes it with the alias currently mapped to the entity's table. A missing property or a
	 * property without a bound column is reported by name.
	 */
	public String getSqlFieldName(EntityObjectInfo en, Map<String, String> tableNameToAsName, String propName) {
		PropertyInfo property = en.getPropertyByNameRuntime(propName);
		if (property == null)
			throw new IllegalArgumentException(
					"实体【" + en.getDisplayName() + ":" + en.getRealFullName() + "】中不存在名称为【" + propName + "】的属性。");

		ColumnInfo field = property.getMappingField();
		if (field == null)
			throw new IllegalArgumentException(
					"实体【" + en.getDisplayName() + ":" + en.getRealFullName() + "】的【" + propName + "】属性没有绑定字段。");

		String fieldName = field.getName();
		if (field.isMultilingual())
			fieldName = fieldName + "_l2";
		return tableNameToAsName.get(en.getTable().getName()) + "." + fieldName;
	}

	/**
	 * Sort items are joined with ", ". For example, [{sort_field a, sort_mode DESC}, {sort_field
	 * b}] becomes " order by t0.<a column> desc, t0.<b column> asc". An empty list returns "".
	 */
	private String createOrderBy(EntityObjectInfo en, Map<String, Object> params) {
		StringBuilder sort = new StringBuilder();
		int i = 0;
		for (Map<String, Object> item : (Collection<Map<String, Object>>) params.get("order_by")) {// Sort
			if (i > 0) {
				sort.append(", ");
			}
			String sortFieldName = D.s(item.get("sort_field"));
			PropertyInfo propertyByNameRuntime = en.getPropertyByNameRuntime(sortFieldName);
			if (propertyByNameRuntime == null) {
				throw new IscBizException("实体【" + en.getAlias() + "】不存在排序字段：" + sortFieldName);
			}
			// Sort fields are resolved only on the main entity and always on t0; a multilingual
			// field sorts on its _l2 column, as filters do. Any sort_mode other than "DESC" sorts ascending.
			ColumnInfo sortField = propertyByNameRuntime.getMappingField();
			sort.append("t0." + sortField.getName() + (sortField.isMultilingual() ? "_l2" : ""));
			sort.append(D.s(item.get("sort_mode")).equals("DESC") ? " desc" : " asc");
			i++;
		}
		if (sort.length() > 0) {
			return " order by " + sort.toString();
		} else {
			return "";
		}
	}

	/**
	 * Each call sends the total count together with only this batch's rows; hasMore tells the
	 * caller whether more batches follow.
	 */
	private void output(Returns returns, List<Map<String, Object>> data, long count, boolean hasMore) {
		Map<String, Object> meta = new HashMap<String, Object>();
		meta.put("count", count);
		meta.put("data", data);

		returns.setResult(meta, hasMore);
	}

	public String getCommand() {
		return "retrieve_data";
	}

	/**
	 * Flattens "requires" into dotted selector paths. Example: {"number":1,
	 * "customer":{"name":1,"number":1}, "$supports_file_copy":true} yields "number",
	 * "customer.name" and "customer.number".
	 */
	public static SelectorItemCollection generateSelector(Map<String, Object> requires) {
		SelectorItemCollection selector = new SelectorItemCollection();
		recurParseSelector("", requires, selector);
		return selector;
	}

	private static void recurParseSelector(String prefix, Map<String, Object> requires,
			SelectorItemCollection selector) {
		for (Map.Entry<String, Object> entry : requires.entrySet()) {
			// Keys starting with "$" are options, not properties, so they are never selected.
			if (entry.getKey().startsWith("$"))// 比如$supports_file_copy
				continue;
			if (entry.getValue() instanceof Map) {
				handleChildProp(prefix, selector, entry);
			} else {
				selector.add(prefix + entry.getKey());
			}
		}
	}

	private static void handleChildProp(String prefix, SelectorItemCollection selector,
			Map.Entry<String, Object> entry) {
		Map<String, Object> entryVal = (Map<String, Object>) entry.getValue();
		// A nested map holding any of these locale keys names a multilingual field, so the field
		// is selected whole instead of being treated as a linked object.
		if (entryVal.containsKey("zh_CN") || entryVal.containsKey("zh_TW") || entryVal.containsKey("en_US"))// 多语言
		{
			selector.add(prefix + entry.getKey());
		} else {
			String newPrefix = prefix.length() == 0 ? entry.getKey() + "." : prefix + entry.getKey() + ".";
			recurParseSelector(newPrefix, entryVal, selector);
		}
	}

	/**
	 * Builds the BOS sorter form of "order_by". Here only "DESC" gives DESCEND, and the field name
	 * is passed on without checking it against the entity.
	 */
	public SorterItemCollection generateSorter(Map<String, Object> params) {
		SorterItemCollection sorter = new SorterItemCollection();
		for (Map<String, Object> item : (Collection<Map<String, Object>>) params.get("order_by")) {// Sort
			SorterItemInfo field = new SorterItemInfo(D.s(item.get("sort_field")));
			field.setSortType(item.get("sort_mode").equals("DESC") ? SortType.DESCEND : SortType.ASCEND);
			sorter.add(field);
		}
		return sorter;
	}

	/**
	 * Every filter item becomes one FilterItemInfo, and the mask string refers to the items by
	 * their position. Example: A with left "(" and link OR, followed by B with right ")", gives
	 * "(#0 or #1)".
	 */
	public FilterInfo generateFilter(Map<String, Object> params) {
		FilterInfo filter = new FilterInfo();
		StringBuilder sb = new StringBuilder();
		int count = 0;
		Collection<Map<String, Object>> filters = (Collection<Map<String, Object>>) params.get("filter");
		for (Map<String, Object> item : filters) {
			FilterItemInfo info = new FilterItemInfo();
			info.setPropertyName(D.s(item.get("filter_column")));
			setCompare(item, info);
			filter.getFilterItems().add(info);
			count = generateMaskString(sb, filters, item, count);
		}
		filter.setMaskString(sb.toString());
		return filter;
	}

	/**
	 * The count is both the index written after "#" and the running total. A link word is added
	 * only when more items follow.
	 */
	private int generateMaskString(StringBuilder sb, Collection<Map<String, Object>> filters, Map<String, Object> item,
			int count) {
		String left = D.s(item.get(FILTER_LEFT_BRACKET));
		if (left != null)
			sb.append(left);
		sb.append("#").append(count);
		String right = D.s(item.get(FILTER_RIGHT_BRACKET));
		if (right != null)
			sb.append(right);
		count++;
		String link = "OR".equals(item.get("filter_link")) ? "or" : "and";
		if (count < filters.size())
			sb.append(" ").append(link).append(" ");
		return count;
	}

	/**
	 * Maps each compare name to a CompareType. IS_NULL and IS_NOT_NULL become EQUALS and NOTEQUALS
	 * with a null value, and any unlisted name throws. Unlike the SQL path, the name is not
	 * trimmed.
	 */
	private void setCompare(Map<String, Object> item, FilterItemInfo info) {
		String compare = D.s(item.get("filter_compare"));
		Object compareValue = item.get("filter_value");
		if (compare.equals("CONTAINS")) {
			info.setCompareType(CompareType.LIKE);
			info.setCompareValue("%" + compareValue + "%");
		} else if (compare.equals("STARTS_WITH")) {
			info.setCompareType(CompareType.LIKE);
			info.setCompareValue(compareValue + "%");
		} else if (compare.equals("ENDS_WITH")) {
			info.setCompareType(CompareType.LIKE);
			info.setCompareValue("%" + compareValue);
		} else if (compare.equals("<>")) {
			info.setCompareType(CompareType.NOTEQUALS);
			info.setCompareValue(compareValue);
		} else if (compare.equals(">")) {
			info.setCompareType(CompareType.GREATER);
			info.setCompareValue(compareValue);
		} else if (compare.equals(">=")) {
			info.setCompareType(CompareType.GREATER_EQUALS);
			info.setCompareValue(compareValue);
		} else if (compare.equals("<")) {
			info.setCompareType(CompareType.LESS);
			info.setCompareValue(compareValue);
		} else if (compare.equals("<=")) {
			info.setCompareType(CompareType.LESS_EQUALS);
			info.setCompareValue(compareValue);
		} else if (compare.equals("=")) {
			info.setCompareType(CompareType.EQUALS);
			info.setCompareValue(compareValue);
		} else if (compare.equals("in")) {
			info.setCompareType(CompareType.INCLUDE);
			setMultiValue(info, compareValue);
		} else if (compare.equals("not in")) {
			info.setCompareType(CompareType.NOTINCLUDE);
			setMultiValue(info, compareValue);
		} else if (compare.equals("NOT_CONTAINS")) {
			info.setCompareType(CompareType.NOTLIKE);
			info.setCompareValue("%" + compareValue + "%");
		} else if (compare.equals("NOT_STARTS_WITH")) {
			info.setCompareType(CompareType.NOTLIKE);
			info.setCompareValue(compareValue + "%");
		} else if (compare.equals("NOT_ENDS_WITH")) {
			info.setCompareType(CompareType.NOTLIKE);
			info.setCompareValue("%" + compareValue);
		} else if (compare.equals("IS_NULL")) {
			info.setCompareType(CompareType.EQUALS);
			info.setCompareValue(null);
		} else if (compare.equals("IS_NOT_NULL")) {
			info.setCompareType(CompareType.NOTEQUALS);
			info.setCompareValue(null);
		} else {
			throw new IllegalArgumentException("非法比较运算符（" + compare + "）.");
		}
	}

	/**
	 * Puts a List or a "[...]" JSON string into a HashSet, so duplicates collapse; any other value
	 * leaves the compare value unset.
	 */
	public void setMultiValue(FilterItemInfo info, Object compareValue) {
		if (compareValue instanceof List)
			info.setCompareValue(new HashSet<Object>((List<?>) compareValue));
		else if (compareValue instanceof String && compareValue.toString().startsWith("[")) {
			List<?> list = JSON.parseObject(compareValue.toString(), List.class);
			info.setCompareValue(new HashSet<Object>(list));
		}
	}

	public static Map<String, Object> format(IObjectValue o, Map<String, Object> requires, Context ctx) {
		return formatInfo(requires, ctx, o);
	}

	/**
	 * The key "id" is written into the caller's requires map, so every formatted item, nested ones
	 * included, carries its id. Each required key is formatted by what the request asks for: a
	 * nested map means a multilingual or linked value, and otherwise the key is either a
	 * multilingual property or a plain value. Keys starting with "$" are skipped, and the
	 * attachment list, "$id" and "$pk" are added last.
	 */
	public static Map<String, Object> formatInfo(Map<String, Object> requires, Context ctx, IObjectValue o) {
		Set<String> multilang_properties = Util.getMultiLangProperties(ctx, o.getBOSType());
		Map<String, Object> item = new HashMap<String, Object>();
		requires.put("id", 1);
		for (Map.Entry<String, Object> e : requires.entrySet()) {
			String key = e.getKey();
			Object value = o.get(key);
			if (key.startsWith("$")) // 比如$supports_file_copy
				continue;
			else if (e.getValue() instanceof Map) {
				// A String under a map-valued requirement is read as a multilingual field, one
				// value per requested locale. Any other value is formatted recursively with the
				// nested requirements.
				if (value instanceof String)
					item.put(key, format(o, key, (Map<String, Object>) e.getValue()));
				else
					item.put(key, format(value, (Map<String, Object>) e.getValue(), ctx));
			} else if (multilang_properties.contains(key)) {
				item.put(key, formatMultiLang(o, key));
			} else {
				// Without nested requirements, linked objects shrink to their id, collections to
				// lists of ids, and enums to value/title maps.
				item.put(key, format(value));
			}
		}
		handleAttachment(ctx, D.x(requires.get("$supports_file_copy")), item);
		item.put("$id", o.get("id"));
		item.put("$pk", "id");
		return item;
	}

	/**
	 * Formats every element with the same nested requirements and keeps the collection's order.
	 */
	private static Object format(IObjectCollection c, Map<String, Object> requires, Context ctx) {
		ArrayList<Object> items = new ArrayList<Object>(c.size());
		for (int i = 0; i < c.size(); i++) {
			IObjectValue o = c.getObject(i);
			Map<String, Object> item = format(o, requires, ctx);
			items.add(item);
		}

		return items;
	}

	/**
	 * Collections, objects and enums are expanded; any other value, null included, is returned
	 * unchanged.
	 */
	private static Object format(Object value, Map<String, Object> requires, Context ctx) {
		if (value instanceof IObjectCollection)
			return format((IObjectCollection) value, requires, ctx);
		else if (value instanceof IObjectValue)
			return format((IObjectValue) value, requires, ctx);
		else if (value instanceof com.kingdee.util.enums.Enum)
			return format((com.kingdee.util.enums.Enum) value);
		return value;
	}

	/**
	 * Reads one column per requested locale key. Example: for "name" with {"zh_CN":1,"en_US":1},
	 * it reads name_l2 and name_l1 into a map with those two keys.
	 */
	private static Object format(IObjectValue o, String key, Map<String, Object> requires) {
		Map<String, Object> map = new HashMap<String, Object>();

		for (String l : requires.keySet()) {
			map.put(l, o.get(key + "_" + getLocale(l)));
		}
		return map;
	}

	/**
	 * zh_CN maps to l2, zh_TW to l3 and en_US to l1.
	 */
	private static String getLocale(String l) {
		if (l.equals("zh_CN"))
			return "l2";
		if (l.equals("zh_TW"))
			return "l3";
		if (l.equals("en_US"))
			return "l1";
		// 什么也不写的就默认中文
		return "l2";
	}

	/**
	 * Always returns all three locales, read from the _l1, _l2 and _l3 properties of the key.
	 */
	private static Object formatMultiLang(IObjectValue o, String key) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("en_US", o.get(key + "_l1"));
		map.put("zh_CN", o.get(key + "_l2"));
		map.put("zh_TW", o.get(key + "_l3"));

		return map;
	}

	/**
	 * The shallow form used when no nested requirements are given: objects become their id, and
	 * collections become lists of ids.
	 */
	private static Object format(Object value) {
		if (value instanceof IObjectValue)
			return format((IObjectValue) value);
		else if (value instanceof com.kingdee.util.enums.Enum)
			return format((com.kingdee.util.enums.Enum) value);
		else if (value instanceof IObjectCollection)
			return format((IObjectCollection) value);
		return value;
	}

	/**
	 * Collects each element's id in iteration order.
	 */
	private static Object format(IObjectCollection c) {
		List<Object> list = new ArrayList<Object>();
		for (Iterator<IObjectValue> iter = c.iterator(); iter.hasNext();) {
			IObjectValue obj = iter.next();
			list.add(obj.get("id"));
		}
		return list;
	}

	/**
	 * The enum's name becomes "value" and its alias becomes "title".
	 */
	private static Object format(com.kingdee.util.enums.Enum o) {
		Map<String, Object> map = new HashMap<String, Object>();

		map.put("value", o.getName());
		map.put("title", o.getAlias());

		return map;
	}

	/**
	 * A linked object is represented only by its "id" value.
	 */
	private static Object format(IObjectValue o) {

		return o.get("id");
	}
}
