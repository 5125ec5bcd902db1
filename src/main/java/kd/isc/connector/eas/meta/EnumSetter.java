/*
 * Looks up the property's enum type in the entity metadata of the current thread's BOS context,
 * then stores the enum's own value for the first entry whose value or name equals the input
 * string. A map input is reduced to its value entry. A null result from D.s sets the property to
 * null, and an input that matches no entry throws.
 */
package kd.isc.connector.eas.meta;

import com.kingdee.bos.dao.IObjectValue;
import com.kingdee.bos.metadata.IMetaDataLoader;
import com.kingdee.bos.metadata.MetaDataLoaderFactory;
import com.kingdee.bos.metadata.MetaDataPK;
import com.kingdee.bos.metadata.entity.EntityObjectInfo;
import com.kingdee.bos.metadata.entity.OwnPropertyInfo;
import com.kingdee.bos.metadata.entity.PropertyInfo;
import com.kingdee.bos.metadata.resource.BizEnumInfo;
import com.kingdee.bos.metadata.resource.BizEnumValueCollection;
import com.kingdee.bos.metadata.resource.BizEnumValueInfo;

import java.util.Map;

import kd.isc.connector.eas.EasThreadParamUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Sets an enum property from the enum value, the constant name or a {value,...} map. The enum is
 * resolved from the entity metadata, since the data schema only holds a hash of its name.
 */
public class EnumSetter extends AbstractSetter {
	private String dataSchema;

	public EnumSetter(String dataSchema) {
		this.dataSchema = dataSchema;
	}

	@Override
	public void set(IObjectValue info, String property, Object value) {
		// Only the value entry of a map is used, so {value: 2, name: x} is matched through 2.
		if (value instanceof Map) {
			value = ((Map<?, ?>) value).get("value");
		}
		String s = D.s(value);
		if (s == null) {
			info.put(property, null);
			return;
		}
		BizEnumInfo enumType = getEnumType(info, property);
		BizEnumValueCollection c = enumType.getEnumValue();
		// A null value collection counts as an empty enum and leads to the exception. Matching is
		// exact and case-sensitive, and the stored value comes from the enum entry, not from the
		// input string.
		for (int i = 0; c != null && i < c.size(); i++) {
			BizEnumValueInfo v = c.get(i);
			if (s.equals(D.s(v.getValue())) || s.equals(v.getName())) {
				info.put(property, v.getValue());
				return;
			}
		}
		throw new IscBizException(new StringBuilder("枚举[").append(enumType.getAlias()).append("](全名:")
				.append(enumType.getFullName()).append(")中不存在值\"").append(s).append("\"").toString());
	}

	private BizEnumInfo getEnumType(IObjectValue info, String property) {
		// The context set through EasThreadParamUtil is required; the metadata is looked up again
		// on every set call.
		IMetaDataLoader loader = MetaDataLoaderFactory.getMetaDataLoader(EasThreadParamUtil.getCtx());
		EntityObjectInfo en = loader.getEntity(info.getBOSType());
		PropertyInfo p = en.getPropertyByNameRuntime(property);
		BizEnumInfo enumType = null;
		if (p instanceof OwnPropertyInfo) {
			enumType = ((OwnPropertyInfo) p).getEnumType();
			// When the property has no enum type of its own, its metadata reference is loaded as
			// an enum instead.
			if (enumType == null && ((OwnPropertyInfo) p).getMetaDataRef() != null) {
				enumType = loader.getEnum(MetaDataPK.create(((OwnPropertyInfo) p).getMetaDataRef()));
			}
		}
		// Properties that are not own properties, or that have neither an enum type nor a
		// reference, end here; the message names the data schema.
		if (enumType == null) {
			throw new IscBizException("属性" + property + "找不到枚举类型(" + dataSchema + ")");
		}
		return enumType;
	}
}
