/*
 * Setter for properties whose data type has no dedicated setter. The constructor records readable
 * entity and property names, and set always throws, telling the user to remove that field's
 * mapping. The error therefore appears only when a value is actually written to such a property,
 * not when the schema is built.
 */
package kd.isc.connector.eas.meta;

import com.kingdee.bos.dao.IObjectValue;
import com.kingdee.bos.metadata.entity.EntityObjectInfo;
import com.kingdee.bos.metadata.entity.PropertyInfo;

import java.util.Map;

import kd.isc.iscb.util.except.IscBizException;

public class UnknownTypeSetter extends AbstractSetter {
	private Map<String, Object> dataType;
	private String entityFullName;
	private String propertyFullName;
	
	public UnknownTypeSetter(Map<String, Object> dataType, PropertyInfo p,
			EntityObjectInfo en) {
		super();
		this.dataType = dataType;
		// For example, alias Order with full name a.b.Order gives "[Order](全名:a.b.Order)".
		this.entityFullName = new StringBuilder("[").append(en.getAlias()).append("](全名:").append(en.getFullName()).append(")").toString();
		this.propertyFullName = new StringBuilder("[").append(p.getAlias()).append("(").append(p.getName()).append(")]").toString();
	}

	@Override
	public void set(IObjectValue info, String property, Object value) {
		// The message names the object's bostype and the raw data-type map, so the unsupported
		// type is identified without reading the metadata.
		throw new IscBizException(new StringBuilder("实体").append(entityFullName).append(",bostype[")
				.append(info.getBOSType())
				.append("],属性").append(propertyFullName).append("的类型为").append(this.dataType)
				.append("，集成暂不支持对该类型字段赋值，请在方案中移除该字段的映射后再重新执行方案。").toString());
	}

}
