/*
 * Writes a list of child-entry rows into an entry collection property, merging them with the
 * entries already there. Incoming rows are matched to existing entries by a text key built from
 * the entry's candidate-key fields, which come from thread parameters. A matched entry is updated
 * in place, an unmatched row becomes a new entry, and existing entries that no row matched are
 * removed. Each row's fields are written through the setters DataTypeParser picks, and each row's
 * $id is recorded in the shared entries map against the entry object it fills.
 */
package kd.isc.connector.eas.meta;

import com.kingdee.bos.dao.IObjectCollection;
import com.kingdee.bos.dao.IObjectValue;
import com.kingdee.bos.metadata.MetaDataLoaderFactory;
import com.kingdee.bos.metadata.entity.EntityObjectInfo;
import com.kingdee.bos.metadata.entity.PropertyInfo;
import com.kingdee.bos.util.BOSObjectType;
import com.kingdee.eas.ep.CoreBillBaseCustomEntryInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.connector.eas.EasThreadParamUtil;
import kd.isc.connector.eas.e.GetEntityInfo;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class EntriesSetter extends AbstractSetter {	
	/**
	 * Type of the entry entity; used to load its metadata and stamped on new custom entries.
	 */
	private BOSObjectType bostype;

	/**
	 * @return the bostype
	 */
	public BOSObjectType getBostype() {
		return bostype;
	}

	/**
	 * @param bostype the bostype to set
	 */
	public void setBostype(BOSObjectType bostype) {
		this.bostype = bostype;
	}
	
	public EntriesSetter(BOSObjectType bostype) {
		this.bostype = bostype;
	}
	
	@Override
	public void set(IObjectValue info, String property, Object value, Map<String, IObjectValue> entries) {
		// null becomes an empty list and a single map a one-element list, so a null value leaves
		// every existing entry unmatched, and all of them are removed.
		value = prehandleEntryValue(value);
		if (value instanceof List) {
			setEntryPropertyValue(info, entries, property, value);
			return;
		}
		throw new IscBizException("property: " + property + " value is not a List : "+ value);
	}
	
	@SuppressWarnings("unchecked")
	private void setEntryPropertyValue(IObjectValue info, Map<String, IObjectValue> entries, String property, Object value) {
		
		List<Map<String, Object>> params = (List<Map<String, Object>>) value;
		// Metadata is loaded with the context held in thread parameters, so this needs a thread
		// where those are set.
		EntityObjectInfo entryEntityInfo = MetaDataLoaderFactory.getMetaDataLoader(EasThreadParamUtil.getCtx()).getEntity(bostype);
		
		IObjectCollection dataCollection = getDataCollection(info, property, entryEntityInfo);
		// Key fields are resolved before the existing entries are indexed, so a missing key setup
		// throws before anything changes.
		List<String> entryJudgeFields = getJudgeFields(property);
		// 构造判断key
		//未处理,若判断条件不唯一，仍然会报错
		Map<String, IObjectValue> oldData = constructJudgeKeyToBillEntryMap(dataCollection, entryJudgeFields);
		
		
		// Runtime class name used to create each new entry by reflection.
		String fullName = entryEntityInfo.getObjectValueClass();
		
		for(Map<String, Object> param: params) {
			// Once every old entry has been matched and dropped from oldData, the remaining rows
			// skip the lookup and are added directly, the same outcome as a failed lookup.
			if(oldData.size() == 0) {
				addNewItem(dataCollection, entryEntityInfo, fullName, param, entries);
			} else {
				handleExistsEntry(entries, entryEntityInfo, dataCollection, entryJudgeFields, oldData, fullName, param);
			}
		}
		// Entries still left were matched by no incoming row, so they are deleted from the
		// collection.
		if (oldData.size() > 0) {
			for (IObjectValue o : oldData.values()) {
				dataCollection.removeObject(o);
			}
		}
		
		// Put back even when it is the existing collection, so a newly created one gets attached
		// to info.
		info.put(property, dataCollection);
	}

	/**
	 * 分录已存在
	 * @param entries
	 * @param entryEntityInfo
	 * @param dataCollection
	 * @param entryJudgeFields
	 * @param oldData
	 * @param fullName
	 * @param param
	 */
	private void handleExistsEntry(Map<String, IObjectValue> entries, EntityObjectInfo entryEntityInfo,
			IObjectCollection dataCollection, List<String> entryJudgeFields, Map<String, IObjectValue> oldData,
			String fullName, Map<String, Object> param) {
		// A matched entry is updated in place, without taking an id from the row; it is already in
		// the collection. It is then dropped from oldData so the cleanup keeps it. A later row with
		// the same key finds nothing and is added as new.
		String judgeKey = generateJudgeKey(entryJudgeFields, param);
		IObjectValue entryInfo = oldData.get(judgeKey);
		if (entryInfo == null) {
			addNewItem(dataCollection, entryEntityInfo, fullName, param, entries);
		} else {
			setPropVal(entryEntityInfo, param, entryInfo, false, entries);
			oldData.remove(judgeKey);
		}
	}

	/**
	 * Builds the incoming row's key from the same fields, in the same order, as
	 * generateEntryJudgeKey does for existing entries, appending each field's text with no
	 * separator.
	 */
	private String generateJudgeKey(List<String> entryJudgeFields, Map<String, Object> param) {
		StringBuilder sb = new StringBuilder();
		for (String judgeField : entryJudgeFields) {
			sb.append(D.s(param.get(judgeField)));
		}
		return sb.toString();
	}

	/**
	 * An exact match on the property name wins; otherwise a dotted key ending with the property is
	 * used, and finding neither throws.
	 */
	private List<String> getJudgeFields(String property) {
		Map<String, List<String>> judgeFields = EasThreadParamUtil.getJudgeFields();
		List<String> entryJudgeFields = judgeFields.get(property);
		if (entryJudgeFields == null || entryJudgeFields.size() == 0) {
			entryJudgeFields = findEntryJudgeFields(property, judgeFields, entryJudgeFields);
			checkEntryJudgeFields(property, entryJudgeFields);
		}
		return entryJudgeFields;
	}

	private IObjectCollection getDataCollection(IObjectValue info, String property,
			EntityObjectInfo entryEntityInfo) {
		IObjectCollection dataCollection = (IObjectCollection) info.get(property);
		if (dataCollection == null) {
			dataCollection = newEntries(entryEntityInfo);
		}
		return dataCollection;
	}

	/**
	 * 判断候选项是否为空
	 * 
	 * @param property
	 * @param entryJudgeFields
	 */
	private void checkEntryJudgeFields(String property, List<String> entryJudgeFields) {
		if (entryJudgeFields == null || entryJudgeFields.size() == 0) {
			throw new IscBizException("分录["+ property + "]没有设置候选键");
		}
	}

	/**
	 * 查找分录对应的候选键
	 * 
	 * @param property
	 * @param judgeFields
	 * @param entryJudgeFields
	 * @return
	 */
	private List<String> findEntryJudgeFields(String property, Map<String, List<String>> judgeFields, List<String> entryJudgeFields) {
		for (Map.Entry<String, List<String>> entry : judgeFields.entrySet()) {
			// Takes the first dotted key ending with the property, in map iteration order; e.g.
			// "bill.entries" serves property "entries", and endsWith also accepts a longer name
			// with the same ending.
			if (entry.getKey().contains(".") && entry.getKey().endsWith(property)) {
				entryJudgeFields = entry.getValue();
				break;
			}
		}
		return entryJudgeFields;
	}
	
	/**
	 * 对于value为null的，自动置为空的集合
	 * 对于value为map类型的，自动转为只含当前对象的集合
	 * @param value
	 * @return
	 */
	private Object prehandleEntryValue(Object value) {
		if(value==null) {
			value = Collections.emptyList();
		}
		if(value instanceof Map) {
			value = Arrays.asList(value);
		}
		return value;
	}

	private IObjectCollection newEntries(EntityObjectInfo entryEntityInfo) {
		try {
			// The collection class comes from the entity metadata and is created through its
			// no-argument constructor; any failure is rethrown through D.e.
			Class<?> clazz = entryEntityInfo.getObjectCollectionClazzRuntime();
			return (IObjectCollection) clazz.newInstance();
		}
		catch(Exception e) {
			throw D.e(e);
		}
	}
	
	
	private void addNewItem(IObjectCollection dataCollection, EntityObjectInfo entryEntityInfo, String fullName, Map<String, Object> param, Map<String, IObjectValue> entries) {
		IObjectValue entryInfo = newEntry(fullName);
		// Only custom bill entries get the BOSType set; other entry classes are left as created.
		if(entryInfo instanceof CoreBillBaseCustomEntryInfo) {
			((CoreBillBaseCustomEntryInfo)entryInfo).setBOSType(bostype);
		}
		// addNew is true here, so an id given in the row is written to the new entry.
		setPropVal(entryEntityInfo, param, entryInfo, true, entries);
		dataCollection.addObject(entryInfo);
	}
	
	private IObjectValue newEntry(String fullName) {
		try {
			return (IObjectValue) Class.forName(fullName).newInstance();
		}
		catch(Exception e) {
			throw D.e(e);
		}
	}

	private Map<String, IObjectValue> constructJudgeKeyToBillEntryMap(IObjectCollection dataCollection, List<String> entryJudgeFields) {
		
		Map<String, IObjectValue> oldData = new HashMap<String, IObjectValue>();
		for (int i=0; i<dataCollection.size(); i++) {
			IObjectValue obj = dataCollection.getObject(i);
			generateEntryJudgeKey(entryJudgeFields, oldData, obj);
		}
		return oldData;
	}
	
	private void generateEntryJudgeKey(List<String> entryJudgeFields, Map<String, IObjectValue> oldData, IObjectValue obj) {
		StringBuilder sb = new StringBuilder();
		for (String judgeField : entryJudgeFields) {
			// Every existing entry needs a value for every key field; a missing one aborts the
			// whole write.
			if(obj.get(judgeField) == null) {
				throw new IscBizException("分录["+obj+"]上候选键["+judgeField+"]的值为空");
			}
			appendJudgeFieldValue(obj, sb, judgeField);
		}
		// Two existing entries with the same key throw, since an incoming row could not tell them
		// apart.
		IObjectValue prevObj = oldData.put(sb.toString(), obj);
		if (prevObj != null) {
			throw new IscBizException("根据分录候选键"+ entryJudgeFields + "会找到多条数据:"+obj+"---"+prevObj);
		}
	}

	private void appendJudgeFieldValue(IObjectValue obj, StringBuilder sb, String judgeField) {
		// A value whose toString returns null is keyed by its own id if it is an IObjectValue and
		// rejected otherwise; any other value adds its D.s text.
		if(obj.get(judgeField).toString() == null) {
			if( obj.get(judgeField) instanceof IObjectValue) {
				sb.append(((IObjectValue)obj.get(judgeField)).get("id").toString());
			} else {
				throw new IscBizException("分录["+ obj +"]上候选键["+judgeField+"]toString为null类型是"+obj.get(judgeField).getClass());
			}
		} else {
			sb.append(D.s(obj.get(judgeField)));
		}
	}

	@SuppressWarnings("unchecked")
	private void setPropVal(EntityObjectInfo entryEntityInfo, Map<String, Object> param, IObjectValue entryInfo, boolean addNew, Map<String, IObjectValue> entries) {
		// $pk and $id are removed from the caller's row map, so they never reach a setter; the row
		// map itself is changed.
		param.remove("$pk");
		String source_oid = D.s(param.remove("$id"));
		//将分录对象按其source_oid保存起来
		if(source_oid!=null){
			entries.put(source_oid,entryInfo);
		}
		for (Map.Entry<String, Object> e : param.entrySet()) {
			//上级、$、#开头的字段，以及添加时的id自动忽略，不予赋值
			if(isIgnored(addNew, e)) {
				continue;
			}
			// An unknown field name, or a property without cvalue, throws before any data type is
			// looked up.
			PropertyInfo p = entryEntityInfo.getPropertyByNameRuntime(e.getKey());
			checkProperty(entryEntityInfo, e, p);
			Map<String, Object> dataType = GetEntityInfo.getDataType(p, entryEntityInfo);
			checkDataType(entryEntityInfo, e, dataType);
			AbstractSetter setter = DataTypeParser.getSetter(dataType,p,entryEntityInfo);
			// setValue passes IscBizException through and wraps other failures in
			// AssignValueException naming the field.
			setter.setValue(entryInfo, e.getKey(), e.getValue(), entries);
		}
	}

	/**
	 * 判断字段对应的属性中是否存在数据类型
	 * @param entryEntityInfo
	 * @param e
	 * @param dataType
	 */
	private void checkDataType(EntityObjectInfo entryEntityInfo, Map.Entry<String, Object> e, Map<String, Object> dataType) {
		if (dataType.get("name") == null) {
			throw new IscBizException("字段["+e.getKey()+"]找不到对应的数据类型,请检查实体["+entryEntityInfo.getName()+"]中字段是否存在");
		}
	}

	/**
	 * 判断字段是否存在于实体属性中
	 * @param entryEntityInfo
	 * @param e
	 * @param p
	 */
	private void checkProperty(EntityObjectInfo entryEntityInfo, Map.Entry<String, Object> e, PropertyInfo p) {
		if (p == null || p.cvalue() == null) {
			throw new IscBizException("实体["+entryEntityInfo.getName() +"]找不到字段属性"+e.getKey());
		}
	}
	
	/**
	 * 忽略parent、非新增时的id以及$、#开头的字段
	 * @param addNew
	 * @param e
	 * @return
	 */
	private boolean isIgnored(boolean addNew, Map.Entry<String, Object> e) {
		String key = e.getKey();
		if(key.equals("parent")) {
			return true;
		}
		// On update the row's id is skipped, so the matched entry keeps its own identity.
		if(!addNew && key.equals("id")) {
			return true;
		}
		if(key.startsWith("$")||key.startsWith("#")) {
			return true;
		}
		return false;
	}
	
	
}
