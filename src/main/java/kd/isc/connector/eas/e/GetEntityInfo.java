/*
 * Builds metadata descriptions for a named entity and, recursively, for the entry entities and
 * enums its properties point to, and returns them all as one flat list of maps. exec creates a
 * metadata loader for the context's data center and starts getEntityInfo with an empty set of
 * visited names. getEntityInfo loads the entity and assembles its events, actions, table name and
 * label-sorted properties. getRelatedMetas then walks those properties, recursing into entry
 * entities and fetching enum descriptions for enum fields. The visited set is shared by the whole
 * recursion, and each entity's own description is added after the descriptions it led to, so the
 * requested entity comes last.
 */
package kd.isc.connector.eas.e;

import com.kingdee.bos.metadata.IMetaDataLoader;
import com.kingdee.bos.metadata.MetaDataLoaderFactory;
import com.kingdee.bos.metadata.MetaDataPK;
import com.kingdee.bos.metadata.bo.MethodCollection;
import com.kingdee.bos.metadata.bo.MethodInfo;
import com.kingdee.bos.metadata.bo.ParameterCollection;
import com.kingdee.bos.metadata.bo.ParameterInfo;
import com.kingdee.bos.metadata.bo.TypeReference;
import com.kingdee.bos.metadata.entity.CardinalityType;
import com.kingdee.bos.metadata.entity.DataType;
import com.kingdee.bos.metadata.entity.EntityObjectInfo;
import com.kingdee.bos.metadata.entity.LinkPropertyInfo;
import com.kingdee.bos.metadata.entity.OwnPropertyInfo;
import com.kingdee.bos.metadata.entity.PropertyCollection;
import com.kingdee.bos.metadata.entity.PropertyInfo;
import com.kingdee.bos.metadata.entity.RelationshipInfo;
import com.kingdee.bos.metadata.resource.BizEnumInfo;
import com.kingdee.bos.service.job.util.Ctx;
import com.kingdee.bos.util.backport.Collections;
import com.kingdee.bos.workflow.util.DataTypeUtil;
import com.kingdee.bos.workflow.util.TypeUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.isc.connector.eas.EasContext;
import kd.isc.connector.eas.Util;
import kd.isc.iscb.util.connector.server.AbstractCommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;

// 获取实体元数据
public class GetEntityInfo extends AbstractCommandExecutor {
	private static final String DELETE = "delete";
	private static final String SUBMIT = "submit";
	private static final String INSERT = "insert";
	private static final String SAVE = "save";
	private static final String UPDATE = "update";
	private static final String COM_KINGDEE_BOS_DAO_I_OBJECT_PK = "com.kingdee.bos.dao.IObjectPK";
	private static final String INTEGER = "integer";
	private static final String STRING = "string";
	private static final String ENTITY = "ENTITY";
	private static final String $FILE_LIST_FULL = "$FILE_LIST";
	private static final String $FILE_LIST = "$file_list";
	private static final String VIRTUALFILE = "VIRTUALFILE";
	private static final String ENUM = "ENUM";
	private static final String ENTRIES = "ENTRIES";
	private static final String INDEX = "index";
	private static final String IS_NULLABLE = "is_nullable";
	private static final String IS_PRIMARY_KEY = "is_primary_key";
	private static final String DATA_SCHEMA = "data_schema";
	private static final String DATA_TYPE = "data_type";
	private static final String LABEL = "label";
	private static final String PROPERTIES = "properties";
	private static final String TABLE_NAME = "table_name";
	private static final String ACTIONS = "actions";
	private static final String EVENTS = "events";
	private static final String TITLE = "title";
	private static final String TYPE = "type";
	private static final String FULL_NAME = "full_name";
	private static final String NAME = "name";
	/**
	 * Sorts properties by label using the collation rules for the Chinese locale rather than by
	 * raw character codes.
	 */
	private static final Collator STRING_COMPARATOR = Collator.getInstance(Locale.CHINA);

	public String getCommand() {
		return "get_entity_info";
	}

	@Override
	protected List<Map<String, Object>> exec(ConnectorContext ctx, Map<String, Object> params) {
		// The context must be an EasContext; any other ConnectorContext fails here with a
		// ClassCastException.
		String dataCenter = ((EasContext) ctx).getDataCenter();
		IMetaDataLoader loader = MetaDataLoaderFactory.getMetaDataLoader(Ctx.newShadowContext(dataCenter));// 获取元数据加载器
		// 防止递归
		Set<String> entitySet = new HashSet<String>();
		// The same visited set is passed through every recursive call, so an entity already
		// described is not loaded again even when reached from another branch.
		return getEntityInfo(loader, D.s(params.get(NAME)), entitySet);
	}

	private List<Map<String, Object>> getEntityInfo(IMetaDataLoader loader, String fullName, Set<String> entitySet) {

		EntityObjectInfo en = loader.getEntity(MetaDataPK.create(fullName)); // 获取实体
		// A missing entity, or one without a type, stops the whole request, including any
		// recursion that reached it through an entry property.
		if (en == null || en.getType() == null) {
			throw new IscBizException("找不到EAS实体:" + fullName);
		}

		Map<String, Object> meta = new LinkedHashMap<String, Object>();
		meta.put(FULL_NAME, en.getFullName());
		meta.put(NAME, en.getType());
		meta.put(TYPE, ENTITY);
		meta.put(TITLE, Util.getTitle(en));

		// events
		MethodCollection methods = en.getAllMethodsRuntime();
		List<Map<String, Object>> events = innerGetEvents(methods);
		meta.put(EVENTS, events);

		// actions
		List<Map<String, Object>> actions = getActions(en);
		meta.put(ACTIONS, actions);

		// Seeded in appendActions with the eight built-in action names, so an entity method called
		// save, submit, delete and so on is not listed a second time.
		Set<String> ignoreSet = new HashSet<String>();
		appendActions(methods, actions, ignoreSet);

		meta.put(TABLE_NAME, en.getTable().getName());

		List<Map<String, Object>> propertiesMap = getProperties(en);// 实体的所有字段
		// The virtual attachment field is appended after sorting, so it always sits last with the
		// next index and is not placed by its label.
		appendVirtualAttachField(propertiesMap);
		meta.put(PROPERTIES, propertiesMap);

		// The name is recorded before related metas are collected, so an entry that links back to
		// this entity, or to itself, is skipped instead of recursing without end.
		entitySet.add(fullName);

		List<Map<String, Object>> metas = getRelatedMetas(loader, propertiesMap, entitySet);// 查找相关的元数据
		// Appended after the related metas, so in the result every entity follows the entries and
		// enums it refers to.
		metas.add(meta);
		return metas;
	}

	/**
	 * The item has no full_name key, so getRelatedMetas skips it. Its data_schema matches the
	 * full_name of the entry built by newVirtualAttachEntry, which is added separately. With 12
	 * real properties it gets index 13.
	 */
	public void appendVirtualAttachField(List<Map<String, Object>> propertiesMap) {
		Map<String, Object> item = new HashMap<String, Object>();
		item.put(NAME, $FILE_LIST);
		item.put(LABEL, "虚拟附件分录");
		item.put(DATA_TYPE, ENTRIES);
		item.put(DATA_SCHEMA, $FILE_LIST_FULL);
		item.put(IS_PRIMARY_KEY, false);
		item.put(IS_NULLABLE, true);
		item.put(INDEX, propertiesMap.size() + 1);
		propertiesMap.add(item);
	}

	/**
	 * Fixed description of the attachment entry that every virtual attachment field refers to,
	 * with five properties indexed 1 to 5.
	 */
	private Map<String, Object> newVirtualAttachEntry() {
		Map<String, Object> virtualAttachEntry = new LinkedHashMap<String, Object>();
		virtualAttachEntry.put(FULL_NAME, $FILE_LIST_FULL);
		virtualAttachEntry.put(NAME, $FILE_LIST_FULL);
		virtualAttachEntry.put(TYPE, ENTITY);
		virtualAttachEntry.put(TITLE, "虚拟附件分录");
		List<Map<String, Object>> props = new ArrayList<Map<String, Object>>(5);
		addProperty(props, 1, "attachId", "附件id", STRING);
		addProperty(props, 2, TYPE, "附件类型", STRING);
		addProperty(props, 3, "bytes", "附件字节数", INTEGER);
		addProperty(props, 4, "desc", "附件备注", STRING);
		addProperty(props, 5, NAME, "附件名称", STRING);
		virtualAttachEntry.put(PROPERTIES, props);
		return virtualAttachEntry;
	}

	/**
	 * Fixed-shape property with no data_schema that is never a primary key and always nullable.
	 */
	private void addProperty(List<Map<String, Object>> props, int index, String name, String label, String datatype) {
		Map<String, Object> item = new HashMap<String, Object>();
		item.put(INDEX, index);
		item.put(NAME, name);
		item.put(LABEL, label);
		item.put(DATA_TYPE, datatype);
		item.put(DATA_SCHEMA, null);
		item.put(IS_PRIMARY_KEY, false);
		item.put(IS_NULLABLE, true);
		props.add(item);
	}

	/**
	 * Only entries and enum fields carry full_name (set in setEntryType and the enum branch of
	 * convertDataType), so REF and simple fields are never followed.
	 */
	private List<Map<String, Object>> getRelatedMetas(IMetaDataLoader loader, List<Map<String, Object>> propertiesMap,
			Set<String> entitySet) {
		List<Map<String, Object>> relatedMetas = new ArrayList<Map<String, Object>>();
		// The VIRTUALFILE marker in the shared set makes the attachment entry appear once per
		// request, on the first call only, no matter how many entities are visited.
		if (!entitySet.contains(VIRTUALFILE)) {
			relatedMetas.add(newVirtualAttachEntry());
			entitySet.add(VIRTUALFILE);
		}
		for (Map<String, Object> proInfo : propertiesMap) {
			// Properties without full_name, and entities already visited, are skipped.
			if (proInfo.get(FULL_NAME) == null
					|| entitySet.contains(D.s(proInfo.get(FULL_NAME)))) {
				continue;
			}
			Object dataType = proInfo.get(DATA_TYPE);
			if (ENTRIES.equals(dataType)) {
				// The recursive call returns the entry's own related metas followed by the entry
				// itself, and all are kept in that order.
				relatedMetas.addAll(getEntityInfo(loader, D.s(proInfo.get(FULL_NAME)), entitySet));
			} else if (ENUM.equals(dataType)) {
				relatedMetas.add(GetEnumInfo.getEnumInfo(loader, D.s(proInfo.get(FULL_NAME))));
			}
		}
		return relatedMetas;
	}

	/**
	 * Adds entity methods that take key or value arguments as extra actions after the built-in
	 * ones, skipping read-only names and names already present.
	 */
	private void appendActions(MethodCollection methods, List<Map<String, Object>> actions, Set<String> ignoreSet) {
		for (Map<String, Object> action : actions) {
			ignoreSet.add(D.s(action.get(NAME)));
		}
		for (int i = 0; i < methods.size(); i++) {// 返回实体方法的序列
			MethodInfo methodInfo = methods.get(i);
			if (ignoreSet.contains(methodInfo.getName()) || isReadOnly(methodInfo.getName())) {
				continue;
			}
			appendAction(actions, ignoreSet, methodInfo);
		}
	}

	private void appendAction(List<Map<String, Object>> actions, Set<String> ignoreSet, MethodInfo methodInfo) {
		ParameterCollection parameters = methodInfo.getParameters();
		// Methods with no parameters, or with three or more, are never offered as actions.
		if (parameters.size() == 1) {
			appendActionWithOneParam(actions, ignoreSet, methodInfo, parameters);
		} else if (parameters.size() == 2) {
			appendActionWithTwoParams(actions, ignoreSet, methodInfo, parameters);
		}
	}

	private void appendActionWithTwoParams(List<Map<String, Object>> actions, Set<String> ignoreSet,
			MethodInfo methodInfo, ParameterCollection parameters) {
		ParameterInfo param0 = parameters.get(0);
		ParameterInfo param1 = parameters.get(1);
		// The order is fixed: the key must come first and the value object second.
		if (isIObjectPk(param0) && isCoreBaseInfo(param1)) {
			addAction(actions, methodInfo, ignoreSet);
		}
	}

	private void appendActionWithOneParam(List<Map<String, Object>> actions, Set<String> ignoreSet,
			MethodInfo methodInfo, ParameterCollection parameters) {
		ParameterInfo param = parameters.get(0);
		// A single key, an array of keys or a value object is enough.
		if (isIObjectPk(param) || isCoreBaseInfo(param) || isIObjectPkArr(param)) {
			addAction(actions, methodInfo, ignoreSet);
		}
	}

	private boolean isIObjectPkArr(ParameterInfo param) {
		// For a non-array parameter the element type is null, which makes this false.
		TypeReference arrayElementType = param.getParameterType().getArrayElementType();
		return arrayElementType != null ? COM_KINGDEE_BOS_DAO_I_OBJECT_PK.equals(arrayElementType.getBaseType())
				: false;
	}

	private boolean isIObjectPk(ParameterInfo param) {
		return COM_KINGDEE_BOS_DAO_I_OBJECT_PK.equals(param.getParameterType().getBaseType());
	}

	private boolean isCoreBaseInfo(ParameterInfo param) {
		// Only these two exact type names count; other value types are not accepted.
		String baseType = param.getParameterType().getBaseType();
		if (!"com.kingdee.eas.framework.CoreBillBaseInfo".equals(baseType)
				&& !"com.kingdee.bos.dao.IObjectValue".equals(baseType)) {
			return false;
		}
		return true;
	}

	private void addAction(List<Map<String, Object>> actions, MethodInfo methodInfo, Set<String> ignoreSet) {
		Map<String, Object> item = new LinkedHashMap<String, Object>();
		// Numbering continues after the eight built-in actions, so the first appended method gets
		// index 9.
		item.put(INDEX, actions.size() + 1);
		item.put(NAME, methodInfo.getName());
		// Every appended method is typed as update, whatever it does.
		item.put(TYPE, UPDATE);
		item.put(LABEL, methodInfo.getAlias());
		actions.add(item);

		// Recording the name means that among overloads with the same name only the first matching
		// one becomes an action.
		ignoreSet.add(methodInfo.getName());
	}

	/**
	 * Returns the eight fixed actions with indexes 1 to 8 and types save, insert, update or
	 * delete.
	 */
	static List<Map<String, Object>> getActions(EntityObjectInfo en) {
		int index = 0;
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		Map<String, Object> item = new LinkedHashMap<String, Object>();
		item.put(INDEX, ++index);
		item.put(NAME, SAVE);
		item.put(TYPE, SAVE);
		item.put(LABEL, "保存");
		list.add(item);

		item = new LinkedHashMap<String, Object>();
		item.put(INDEX, ++index);
		item.put(NAME, "addnew");
		item.put(TYPE, INSERT);
		item.put(LABEL, "新增");
		list.add(item);

		item = new LinkedHashMap<String, Object>();
		item.put(INDEX, ++index);
		item.put(NAME, SUBMIT);
		item.put(TYPE, UPDATE);
		item.put(LABEL, "提交");
		list.add(item);

		item = new LinkedHashMap<String, Object>();
		item.put(INDEX, ++index);
		item.put(NAME, UPDATE);
		item.put(TYPE, UPDATE);
		item.put(LABEL, "修改");
		list.add(item);

		item = new LinkedHashMap<String, Object>();
		item.put(INDEX, ++index);
		item.put(NAME, "cancel");
		item.put(TYPE, UPDATE);
		item.put(LABEL, "撤销");
		list.add(item);

		item = new LinkedHashMap<String, Object>();
		item.put(INDEX, ++index);
		item.put(NAME, "uncancel");
		item.put(TYPE, UPDATE);
		item.put(LABEL, "反撤销");
		list.add(item);

		item = new LinkedHashMap<String, Object>();
		item.put(INDEX, ++index);
		item.put(NAME, "revise");
		item.put(TYPE, UPDATE);
		item.put(LABEL, "修订");
		list.add(item);

		item = new LinkedHashMap<String, Object>();
		item.put(INDEX, ++index);
		item.put(NAME, DELETE);
		item.put(TYPE, DELETE);
		item.put(LABEL, "删除");
		list.add(item);

		return list;
	}

	static List<Map<String, Object>> getEvents(EntityObjectInfo en) {
		MethodCollection methods = en.getAllMethodsRuntime();
		return innerGetEvents(methods);
	}

	/**
	 * Only the first alias seen for each name is kept, and LinkedHashMap preserves first-seen
	 * order. Names that are read-only, or whose first alias is null, are dropped, and indexes
	 * count only kept entries. Example: getX, audit(A), audit(B), close(null) give one event,
	 * audit labelled A with index 1.
	 */
	private static List<Map<String, Object>> innerGetEvents(MethodCollection methods) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i < methods.size(); i++) {// 返回实体方法的序列
			MethodInfo methodInfo = methods.get(i);
			String name = methodInfo.getName();
			String alias = methodInfo.getAlias();
			if (!map.containsKey(name)) {
				map.put(name, alias);
			}
		}

		int index = 0;
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map.Entry<String, String> e : map.entrySet()) {
			String name = e.getKey();
			String label = e.getValue();
			if (isReadOnly(name) || label == null) {
				continue;
			}
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put(INDEX, ++index);
			item.put(NAME, name);
			item.put(LABEL, label);
			list.add(item);
		}
		return list;
	}

	/**
	 * Matching is case-sensitive and prefix checks run first, so notify and issue count as
	 * read-only. Of the names containing Batch, only the three listed are kept: saveBatchData is
	 * false, while submitBatch is true.
	 */
	private static boolean isReadOnly(String name) {
		if (name.startsWith("get") || name.startsWith("exists")) {
			return true;
		} else if (name.startsWith("set") || name.startsWith("find")) {
			return true;
		} else if (name.startsWith("is") || name.startsWith("not")) {
			return true;
		} else if (name.startsWith("have") || name.startsWith("has")) {
			return true;
		} else if (name.equals("deleteBatchData") || name.equals("updateBatchData") || name.equals("saveBatchData")) {
			return false;
		} else if (name.contains("Batch")) {
			return true;
		}
		return false;
	}

	private static List<Map<String, Object>> getProperties(EntityObjectInfo en) {
		// Duplicated inherited properties are excluded by the loader call, so each name appears
		// once.
		PropertyCollection properties = en.getInheritedNoDuplicatedProperties();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(properties.size());
		for (int i = 0; i < properties.size(); i++) {
			PropertyInfo p = properties.get(i);

			// 字段名称
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put(NAME, p.getName());
			item.put(LABEL, Util.getLabel(p));

			// 数据类型
			Map<String, Object> dataType = getDataType(p, en);
			item.put(DATA_TYPE, dataType.get(NAME));
			// 数据类型的结构定义
			item.put(DATA_SCHEMA, dataType.get(DATA_SCHEMA));
			// 是否主键
			item.put(IS_PRIMARY_KEY, p.getName().equals("id"));
			// Set only for entries and enums. getRelatedMetas follows this key and ignores
			// properties that lack it.
			if (dataType.get(FULL_NAME) != null) {
				item.put(FULL_NAME, dataType.get(FULL_NAME));
			}
			// 是否允许null值，没有mappingField的字段视为允许null
			if (p.getMappingField() == null) {
				item.put(IS_NULLABLE, true);
			} else {
				item.put(IS_NULLABLE, p.getMappingField().isNullable());
			}
			list.add(item);
		}

		// Indexes are assigned after sorting, so index reflects label order, from 1 to n.
		sortProperties(list);

		int index = 0;
		for (Map<String, Object> item : list) {
			item.put(INDEX, ++index);
		}
		return list;
	}

	private static void sortProperties(List<Map<String, Object>> list) {
		Collections.sort(list, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				String ta = (String) a.get(LABEL);
				String tb = (String) b.get(LABEL);
				return STRING_COMPARATOR.compare(ta, tb);
			}
		});
	}

	/**
	 * Link properties become REF, ENTRIES or master REF, and own properties become simple,
	 * multilingual or enum types. Any other PropertyInfo yields an empty map, leaving data_type
	 * and data_schema null.
	 */
	public static Map<String, Object> getDataType(PropertyInfo p, EntityObjectInfo me) { // 设置字段数据类型
		Map<String, Object> data_type = new LinkedHashMap<String, Object>();
		if (p instanceof LinkPropertyInfo) {
			setLinkType(p, me, data_type);
		} else if (p instanceof OwnPropertyInfo) {
			setSimpleType(p, data_type);
		}
		return data_type;
	}

	private static void setLinkType(PropertyInfo p, EntityObjectInfo me, Map<String, Object> data_type) {
		RelationshipInfo rs = ((LinkPropertyInfo) p).getRelationship();
		CardinalityType type = rs.getSupplierCardinality();
		EntityObjectInfo supplierObject = rs.getSupplierObject();
		// On the supplier side a cardinality of ONE or ZERO_TO_ONE is a single reference. Any
		// other cardinality is a collection.
		if (type == CardinalityType.ONE || type == CardinalityType.ZERO_TO_ONE) {
			setRefType(data_type, supplierObject);
		} else {
			setEntityType(me, data_type, rs, supplierObject);
		}
	}

	private static void setEntityType(EntityObjectInfo me, Map<String, Object> data_type, RelationshipInfo rs,
			EntityObjectInfo supplierObject) {
		// With no supplier object the map stays empty.
		if (supplierObject != null) {
			// When the collection side is this entity itself, the field is the link to the parent.
			// It is described as REF to the relationship's client type and marked with is_master.
			if (me.getFullName().equals(supplierObject.getFullName())) {
				setMasterRefType(data_type, rs);
			} else {
				setEntryType(data_type, supplierObject);
			}
		}
	}

	private static void setEntryType(Map<String, Object> data_type, EntityObjectInfo supplierObject) {
		data_type.put(NAME, ENTRIES);
		data_type.put(TITLE, "单据分录");
		data_type.put(DATA_SCHEMA, supplierObject.getType());
		data_type.put(FULL_NAME, supplierObject.getFullName());
	}

	private static void setMasterRefType(Map<String, Object> data_type, RelationshipInfo rs) {
		EntityObjectInfo clientObject = rs.getClientObject();
		data_type.put(DATA_SCHEMA, clientObject.getType());
		data_type.put(NAME, "REF");
		data_type.put("is_master", true);
	}

	private static void setSimpleType(PropertyInfo p, Map<String, Object> data_type) {
		// Multilingual strings get no title.
		if (((OwnPropertyInfo) p).isMultilingual()) {
			data_type.put(NAME, "ml_string");
		} else {
			convertDataType(p, data_type);
		}
	}

	private static void setRefType(Map<String, Object> data_type, EntityObjectInfo supplierObject) {
		data_type.put(NAME, "REF");
		if (supplierObject != null) {
			data_type.put(DATA_SCHEMA, supplierObject.getType());
		}
	}

	private static void convertDataType(PropertyInfo p, Map<String, Object> data_type) {
		DataType t = ((OwnPropertyInfo) p).getDataType();
		if (DataType.DECIMAL.equals(t)) {
			// DECIMAL keeps the text of its DataType value, while LONG, DATE and TIME get fixed
			// lower-case names.
			data_type.put(NAME, t.toString());
			data_type.put(TITLE, t.toString());
		} else if (DataType.LONG.equals(t)) {
			data_type.put(NAME, "long");
			data_type.put(TITLE, "long");
		} else if (DataType.DATE.equals(t)) {
			data_type.put(NAME, "date");
			data_type.put(TITLE, "date");
		} else if (DataType.TIME.equals(t)) {
			data_type.put(NAME, "time");
			data_type.put(TITLE, "time");
		} else {
			// Other types go through the workflow type conversion and are lower-cased. Only the
			// result enum is treated specially.
			com.kingdee.bos.workflow.define.DataType dt = TypeUtil.convertMDataTypeToDataType(t);
			String name = dt.toString().toLowerCase();
			if (name.equals("enum")) {
				data_type.put(NAME, ENUM);
				BizEnumInfo enumType = ((OwnPropertyInfo) p).getEnumType();
				if (enumType != null) {
					// This hash equals the name GetEnumInfo.getEnumInfo gives the enum
					// description, which pairs the field with that description. Without an enum
					// type, the metadata reference string is used for both values instead.
					data_type.put(DATA_SCHEMA, Hash.mur32(enumType.getFullName()));
					data_type.put(FULL_NAME, enumType.getFullName());
				} else {
					data_type.put(DATA_SCHEMA, Hash.mur32(((OwnPropertyInfo) p).getMetaDataRef()));
					data_type.put(FULL_NAME, ((OwnPropertyInfo) p).getMetaDataRef());
				}
			} else {
				data_type.put(NAME, name);
				data_type.put(TITLE, DataTypeUtil.getName(dt));
			}
		}
	}
}
