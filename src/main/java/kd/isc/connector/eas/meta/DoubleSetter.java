package kd.isc.connector.eas.meta;

import com.kingdee.bos.dao.IObjectValue;
import com.kingdee.util.StringUtils;

import kd.isc.iscb.util.dt.D;

public class DoubleSetter extends AbstractSetter {

	@Override
	public void set(IObjectValue info, String property, Object value) {
		// Any value is taken by its text form. Null or empty stores 0.
		String str=D.s(value);
		if(!StringUtils.isEmpty(str)) {
			info.setDouble(property,Double.valueOf(str));
		} else {
			info.setDouble(property, 0);
		}
	}

}
