/*
 * Resolves a reference (F7) field of a business object. The incoming value is an id, or a map
 * holding an "id", filter fields and an optional "$default". set sends maps through handleMapVal,
 * which picks a lookup by id or by filter. Both lookups load a CoreBaseInfo of bostype through an
 * ICoreBase created in the thread's EAS context. A failed lookup falls back to the default id when
 * "$default" is present. Errors are wrapped in EasSideError.UNKNOWN_ERROR.
 */
package kd.isc.connector.eas.meta;

import com.kingdee.bos.BOSException;
import com.kingdee.bos.BOSObjectFactory;
import com.kingdee.bos.dao.IObjectPK;
import com.kingdee.bos.dao.IObjectValue;
import com.kingdee.bos.dao.ormapping.ObjectUuidPK;
import com.kingdee.bos.metadata.entity.FilterInfo;
import com.kingdee.bos.metadata.entity.FilterItemInfo;
import com.kingdee.bos.metadata.query.util.CompareType;
import com.kingdee.bos.util.BOSObjectType;
import com.kingdee.bos.util.BOSUuid;
import com.kingdee.eas.common.EASBizException;
import com.kingdee.eas.framework.CoreBaseInfo;
import com.kingdee.eas.framework.ICoreBase;

import java.util.Map;

import kd.isc.connector.eas.EasSideError;
import kd.isc.connector.eas.EasThreadParamUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class F7Setter extends AbstractSetter {
	private BOSObjectType bostype;

	public F7Setter(BOSObjectType bostype) {
		this.bostype = bostype;
	}

	public BOSObjectType getBostype() {
		return bostype;
	}

	public void setBostype(BOSObjectType bostype) {
		this.bostype = bostype;
	}

	@Override
	public void set(IObjectValue info, String property, Object value) {

		/**
		 * value的类型可能为：字符串 null {} {id:;$default} {k1:v1,...} {k2:v2;$default}
		 * {k1:v1,...;$default}
		 */

		if (D.s(value) == null) {
			// When D.s yields null for the value, the reference is cleared and no query runs.
			info.put(property, null);
		} else if (value instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) value;
			// A map such as {number: ""}, or an empty map, clears the field instead of running a
			// filter with blank values.
			if (allValsInMapAreNull(map)) {
				info.put(property, null);
			} else {
				CoreBaseInfo dataObj = handleMapVal(property, map);
				info.put(property, dataObj);
			}
		} else {
			// Any non-map value is treated as an id, with no default fallback.
			CoreBaseInfo dataObj = queryInfoById(property, value);
			info.put(property, dataObj);
		}
	}

	private boolean allValsInMapAreNull(Map<?, ?> map) {
		boolean allValsInMapAreNull = true;
		for (Object val : map.values()) {
			if (!(val == null || "".equals(val))) {
				allValsInMapAreNull = false;
				break;
			}
		}
		return allValsInMapAreNull;
	}

	private CoreBaseInfo handleMapVal(String property, Map<?, ?> map) {
		// Removing "id" and "$default" changes the caller's map, so only filter fields remain for
		// generateFilter.
		Object id = map.remove("id");
		// containsKey is checked before remove because remove returns null both for a missing key
		// and for {$default: null}. Only the latter falls back to an empty field instead of
		// failing.
		boolean hasDefault = map.containsKey("$default");
		Object defaultVal = map.remove("$default");
		CoreBaseInfo dataObj = null;
		// A non-null id wins, and the other entries are ignored. {id: null, number: "x"} still
		// goes to the filter path.
		if (id != null) {
			dataObj = queryInfoById(property, id, hasDefault, defaultVal);
		} else {
			dataObj = queryInfoByFilter(property, map, hasDefault, defaultVal);
		}
		return dataObj;
	}

	private CoreBaseInfo queryInfoByFilter(String property, Map<?, ?> map, boolean hasDefault, Object defaultVal) {
		try {
			return innerQueryByFilter(map, property, defaultVal, hasDefault);
		} catch (Exception e) {
			throw EasSideError.UNKNOWN_ERROR.wrap(e);
		}
	}

	private CoreBaseInfo innerQueryByFilter(Map<?, ?> map, String property, Object defaultVal, boolean hasDefault)
			throws BOSException, EASBizException {
		ICoreBase base = (ICoreBase) BOSObjectFactory.createBOSObject(EasThreadParamUtil.getCtx(), bostype);
		FilterInfo filter = generateFilter(map);
		// Exactly one match is loaded. Several matches always fail, even with a default. Zero
		// matches use the default if one was given, otherwise they fail.
		IObjectPK[] pkList = base.getPKList(filter, null);
		CoreBaseInfo dataObj = null;
		if (pkList.length == 1) {
			dataObj = base.getValue(pkList[0]);
		} else {
			if (pkList.length > 0) {
				throw new IscBizException(new StringBuilder("目标单F7字段 [").append(property).append("],bostype [")
						.append(bostype).append("]根据过滤条件[").append(filter).append("]找到了多条记录，记录数为")
						.append(pkList.length).toString());
			} else if (!hasDefault) {
				throw new IscBizException(new StringBuilder("目标单F7字段[").append(property).append("],bostype[")
						.append(bostype).append("]无法根据过滤条件[").append(filter).append("]找到记录").toString());
			} else {
				// For example, {number: "X", $default: "<uuid>"} with no match for X loads the
				// record with that uuid instead.
				dataObj = handleDefaultVal(property, defaultVal);
			}
		}
		return dataObj;
	}

	private CoreBaseInfo handleDefaultVal(String property, Object defaultVal) {
		CoreBaseInfo dataObj;
		// If D.s yields null for the default, the field is left empty. Otherwise the default is
		// looked up as an id, and a failure there is not caught again.
		if (D.s(defaultVal) != null) {
			dataObj = queryInfoById(property, defaultVal);
		} else {
			dataObj = null;
		}
		return dataObj;
	}

	private FilterInfo generateFilter(Map<?, ?> map) {
		FilterInfo filter = new FilterInfo();
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			FilterItemInfo eachFilter = new FilterItemInfo();
			eachFilter.setPropertyName(D.s(entry.getKey()));
			// Each remaining entry becomes one EQUALS item on the property named by its key.
			eachFilter.setCompareType(CompareType.EQUALS);
			eachFilter.setCompareValue(entry.getValue());
			filter.getFilterItems().add(eachFilter);
		}
		return filter;
	}

	private CoreBaseInfo queryInfoById(String property, Object value, boolean hasDefault, Object defaultVal) {
		CoreBaseInfo info = null;
		try {
			info = queryInfoById(property, value);
		} catch (RuntimeException e) {
			// Both a malformed id and a missing record surface here as runtime exceptions, so
			// either one triggers the default.
			if (!hasDefault) {
				throw e;
			}
			info = handleDefaultVal(property, defaultVal);
		}
		return info;
	}

	private CoreBaseInfo queryInfoById(String property, Object value) {
		// The id is parsed outside the try below, so a parse failure propagates unwrapped.
		BOSUuid bosuuid = BOSUuid.read(D.s(value));
		try {
			ICoreBase base = (ICoreBase) BOSObjectFactory.createBOSObject(EasThreadParamUtil.getCtx(), bostype);
			CoreBaseInfo dataObj = base.getValue(new ObjectUuidPK(bosuuid));
			// A missing record raises IscBizException, and the catch below wraps it like any other
			// error.
			if (dataObj == null) {
				throw new IscBizException(new StringBuilder("目标单F7字段[ ").append(property).append("], bostype[")
						.append(bostype).append("]无法根据id[").append(value).append("]找到记录").toString());
			}
			return dataObj;
		} catch (Exception e) {
			throw EasSideError.UNKNOWN_ERROR.wrap(e);
		}
	}

}
