package kd.isc.connector.eas.meta;

import com.kingdee.bos.dao.IObjectValue;
import com.kingdee.util.StringUtils;

public class DoubleSetter extends AbstractSetter {

	@Override
	public void set(IObjectValue info, String property, Object value) {
		// The value must be a String or null, or the cast throws. Null or empty stores 0.
		String str=(String)value;
		if(!StringUtils.isEmpty(str)) {
			info.setDouble(property,Double.valueOf(str));
		} else {
			info.setDouble(property, 0);
		}
	}

}
