package kd.isc.connector.eas.meta;

import com.kingdee.bos.dao.IObjectValue;
import com.kingdee.util.StringUtils;

public class FloatSetter extends AbstractSetter {

	@Override
	public void set(IObjectValue info, String property, Object value) {
		// Expects a String; null or empty stores 0, never null.
		String str = (String) value ;
		if(!StringUtils.isEmpty(str)) {
			info.setFloat(property, Float.valueOf(str));
		}else {
			info.setFloat(property, 0);
		}
	}

}
