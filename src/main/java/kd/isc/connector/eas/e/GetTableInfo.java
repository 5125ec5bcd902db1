/*
 * Serves "get_table_info" by describing a database table from both JDBC column data and the EAS
 * entity metadata stored in it. exec finds the entities mapped to the table, titles the table
 * after them and reads columns and keys through the borrowed connection. It then labels each
 * column from entity properties and lists the entities' actions prefixed by entity type.
 * Table-to-entity lookups are cached per data center in table_mapping, filled the first time a
 * data center is queried and never refreshed here. Events are returned empty.
 */
package kd.isc.connector.eas.e;

import com.kingdee.bos.Context;
import com.kingdee.bos.metadata.IMetaDataLoader;
import com.kingdee.bos.metadata.MetaDataLoaderFactory;
import com.kingdee.bos.metadata.MetaDataPK;
import com.kingdee.bos.metadata.data.ColumnInfo;
import com.kingdee.bos.metadata.entity.EntityObjectCollection;
import com.kingdee.bos.metadata.entity.EntityObjectInfo;
import com.kingdee.bos.metadata.entity.OwnPropertyInfo;
import com.kingdee.bos.metadata.entity.PropertyCollection;
import com.kingdee.bos.metadata.entity.PropertyInfo;
import com.kingdee.bos.service.job.util.Ctx;
import com.kingdee.bos.util.backport.Collections;

import java.sql.Connection;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.isc.connector.eas.EasContext;
import kd.isc.connector.eas.Util;
import kd.isc.iscb.util.connector.server.AbstractCommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.connector.server.e.DbInfo;
import kd.isc.iscb.util.connector.server.e.GetTable;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;

/**
 * 
 * eas中的表信息，实为数据表及系统中的相关元数据
 */
public class GetTableInfo extends AbstractCommandExecutor {
	private static final String FIELD_LABEL = "label";
	/**
	 * Columns are sorted by name with a Chinese-locale collator rather than by raw char codes.
	 */
	private static final Collator STRING_COMPARATOR = Collator.getInstance(Locale.CHINA);

	@Override
	public String getCommand() {
		return "get_table_info";
	}

	@Override
	protected Map<String, Object> exec(ConnectorContext ctx, Map<String, Object> params) {
		Connection cn = ctx.getConnection();
		try {
			String table_name = D.s(params.get("name"));

			Map<String, Object> meta = new HashMap<String, Object>();

			meta.put("full_name", table_name);
			meta.put("name", table_name);
			meta.put("type", "TABLE");
			meta.put("table_name", table_name);

			// Entities are resolved first because both the title and the column labels depend on
			// them. With no mapped entity, both fall back to raw names.
			List<EntityObjectInfo> entities = getRelatedEntities((EasContext) ctx, table_name);

			meta.put("title", generateTableLabel(table_name, entities));

			Table table = getTable(cn, table_name);

			Map<String, String> fieldsMapping = createColumnMapping(entities);

			meta.put("properties", getProperties(table, fieldsMapping));

			meta.put("events", Collections.emptyList());
			meta.put("actions", getActions(entities));

			return meta;
		} finally {
			ctx.dispose(cn);
		}
	}

	/**
	 * Merges the actions of all mapped entities. Each is renamed "<entity type>.<action name>"
	 * with label "<entity title>.<action label>", so same-named actions of different entities stay
	 * apart. A repeated key keeps its first position but holds the last item.
	 */
	private Object getActions(List<EntityObjectInfo> entities) {
		Map<String, Object> actions = new LinkedHashMap<String, Object>();
		for (EntityObjectInfo e : entities) {
			for (Map<String, Object> item : GetEntityInfo.getActions(e)) {
				String name = e.getType() + "." + item.get("name");
				item.put("name", name);

				String label = Util.getTitle(e) + "." + item.get(FIELD_LABEL);
				item.put(FIELD_LABEL, label);

				actions.put(name, item);
			}
		}
		return actions.values();
	}

	private Object getEvents(List<EntityObjectInfo> entities) {
		Map<String, Object> events = new LinkedHashMap<String, Object>();
		for (EntityObjectInfo e : entities) {
			for (Map<String, Object> item : GetEntityInfo.getEvents(e)) {
				String name = e.getType() + "." + item.get("name");
				item.put("name", name);
				events.put(name, item);
			}
		}
		return events.values();
	}

	/**
	 * Reads column metadata and primary keys through GetTable. When the table reports no primary
	 * key, a column named fid in any letter case becomes the key.
	 */
	public static Table getTable(Connection cn, String table_name) {
		DbInfo db = new DbInfo(cn);

		List<Map<String, Object>> fields = GetTable.getFields(db, table_name);
		List<String> pks = GetTable.getPrimaryKeys(db, table_name);
		if (pks.size() == 0) {
			setDefaultPrimaryKey(fields, pks);
		}
		return new Table(table_name, '"', fields, pks);
	}

	private static void setDefaultPrimaryKey(List<Map<String, Object>> fields, List<String> pks) {
		for (Map<String, Object> field : fields) {
			// 遍历列数据，若存在数据表中fid字段，则将fid设置为默认主键
			if ("fid".equalsIgnoreCase(D.s(field.get("COLUMN_NAME")))) {
				// "fid" is added in lower case whatever the column's spelling. The loop stops at
				// the first match, so at most one key is added.
				pks.add("fid");
				break;
			}
		}
	}

	private static Object getProperties(Table table, Map<?, ?> fieldsMapping) {
		List<Map<String, Object>> properties = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < table.getFieldCount(); i++) {
			Column c = table.getField(i);
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("name", c.getName());

			// The lookup uses the column name against the keys that createColumnMapping stores in
			// lower case. On a miss, the label falls back to the column's real name.
			Object label = fieldsMapping.get(c.getName());
			if (label == null) {
				label = c.getRealName();
			}
			item.put(FIELD_LABEL, label);
			item.put("data_type", c.getDataType().toString());
			item.put("is_primary_key", c.isPrimaryKey());
			item.put("is_nullable", c.isNullable());

			properties.add(item);
		}

		sortProperties(properties);

		return properties;
	}

	/**
	 * Joins entity titles with a full-width comma and appends " - 数据表"; with no entities, the
	 * table name itself is the title. Example: entities titled A and B give "A，B - 数据表".
	 */
	private static String generateTableLabel(String table_name, List<EntityObjectInfo> entities) {
		StringBuilder label = new StringBuilder();
		for (EntityObjectInfo e : entities) {
			if (label.length() > 0) {
				label.append('，');
			}
			label.append(Util.getTitle(e));
		}
		if (label.length() == 0) {
			return table_name;
		}
		return new StringBuilder(label.toString()).append(" - 数据表").toString();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void sortProperties(List<Map<String, Object>> list) {
		// Comparison uses only each property's "name" value under the Chinese-locale collator.
		Collections.sort(list, new Comparator() {
			@SuppressWarnings("unchecked")
			@Override
			public int compare(Object a, Object b) {
				Map<String, Object> a_map = (Map<String, Object>) a;
				String ta = (String) a_map.get("name");

				Map<String, Object> b_map = (Map<String, Object>) b;
				String tb = (String) b_map.get("name");
				return STRING_COMPARATOR.compare(ta, tb);
			}
		});
	}

	/**
	 * Returns an empty list when no entity maps to the table. Otherwise it loads each mapped
	 * entity by its real full name, in the order the mapping recorded them, with a fresh loader
	 * per entity.
	 */
	public static List<EntityObjectInfo> getRelatedEntities(EasContext ctx, String table_name) {
		String dataCenter = ctx.getDataCenter();

		String[] entities = findEntityName(table_name, dataCenter);

		if (entities == null) {
			return Collections.emptyList();
		}

		List<EntityObjectInfo> list = new ArrayList<EntityObjectInfo>();
		for (String entity_name : entities) {
			list.add(getEntity(dataCenter, entity_name));
		}

		return list;
	}

	private static EntityObjectInfo getEntity(String dataCenter, String entity_name) {
		Context ctx = Ctx.newShadowContext(dataCenter);
		IMetaDataLoader loader = MetaDataLoaderFactory.getMetaDataLoader(ctx);
		return loader.getEntity(MetaDataPK.create(entity_name));
	}

	public static Map<String, String> createColumnMapping(List<EntityObjectInfo> entities) {
		Map<String, String> column_mapping = new HashMap<String, String>();
		for (EntityObjectInfo e : entities) {
			createColumnMapping(column_mapping, e);
		}

		return column_mapping;
	}

	/**
	 * Every inherited, de-duplicated property that maps to a column records its label under the
	 * lower-cased column name. Multilingual properties also label the _l1, _l2 and _l3 suffixed
	 * columns as the English, Simplified and Traditional variants. Example: label 名称 on column
	 * FNAME also gives fname_l2 the label "名称(简体)".
	 */
	private static void createColumnMapping(Map<String, String> column_mapping, EntityObjectInfo en) {
		PropertyCollection properties = en.getInheritedNoDuplicatedProperties();

		for (int i = 0; i < properties.size(); i++) {
			PropertyInfo p = properties.get(i);

			ColumnInfo c = p.getMappingField();
			if (c == null) {
				continue;
			}

			String label = Util.getLabel(p);
			String key = c.getRealName().toLowerCase();
			addLabel(column_mapping, label, key);

			if (p instanceof OwnPropertyInfo && ((OwnPropertyInfo) p).isMultilingual()) {
				addLabel(column_mapping, new StringBuilder(label).append("(繁体)").toString(),
						new StringBuilder(key).append("_l3").toString());
				addLabel(column_mapping, new StringBuilder(label).append("(简体)").toString(),
						new StringBuilder(key).append("_l2").toString());
				addLabel(column_mapping, new StringBuilder(label).append("(英文)").toString(),
						new StringBuilder(key).append("_l1").toString());
			}
		}
	}

	/**
	 * When several properties or entities map to the same column, their labels accumulate, joined
	 * by a full-width comma. Example: "名称" then "简称" gives "名称，简称".
	 */
	private static void addLabel(Map<String, String> column_mapping, String label, String key) {
		String existing = column_mapping.get(key);
		if (existing == null) {
			column_mapping.put(key, label);
		} else {
			column_mapping.put(key, new StringBuilder(existing).append("，").append(label).toString());
		}
	}

	/**
	 * Table names are matched upper-cased, so "t_bd_person" and "T_BD_PERSON" find the same entry.
	 * A null result means no entity maps to the table.
	 */
	private static String[] findEntityName(String table_name, String dataCenter) {
		Map<String, String[]> mapping = table_mapping.get(dataCenter);
		if (mapping == null) {
			mapping = load(dataCenter);
		}

		return mapping.get(table_name.toUpperCase());
	}

	/**
	 * Builds the table-to-entities index from the full entity collection and caches it under the
	 * data center. Abstract entities are skipped, as are entities with no table or no table name.
	 */
	private static Map<String, String[]> load(String dataCenter) {
		Context ctx = Ctx.newShadowContext(dataCenter);
		IMetaDataLoader loader = MetaDataLoaderFactory.getMetaDataLoader(ctx);
		EntityObjectCollection c = loader.getEntityCollection();

		Map<String, String[]> mapping = new HashMap<String, String[]>();
		for (int i = 0; i < c.size(); i++) {
			EntityObjectInfo en = c.get(i);

			if (en.isAbstract() || en.getTable() == null) {
				continue;
			}

			String table_name = en.getTable().getName();

			if (table_name != null) {
				addTable(mapping, table_name, en);
			}
		}

		table_mapping.put(dataCenter, mapping);
		return mapping;
	}

	/**
	 * Appends the entity's real full name to the array for the upper-cased table name, growing the
	 * array by copying. Several entities sharing one table are all kept, in load order.
	 */
	private static void addTable(Map<String, String[]> mapping, String table_name, EntityObjectInfo entity) {
		String key = table_name.toUpperCase();
		String[] entities = mapping.get(key);
		if (entities == null) {
			entities = new String[] { entity.getRealFullName() };
		} else {
			String[] extended = new String[entities.length + 1];
			System.arraycopy(entities, 0, extended, 0, entities.length);
			extended[entities.length] = entity.getRealFullName();
			entities = extended;
		}

		mapping.put(key, entities);
	}

	/**
	 * Per-data-center cache from upper-cased table name to entity full names. The synchronized
	 * wrapper guards single get and put calls only.
	 */
	private static final Map<String, Map<String, String[]>> table_mapping = Collections
			.synchronizedMap(new HashMap<String, Map<String, String[]>>());
}
