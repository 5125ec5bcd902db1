package kd.isc.connector.eas.meta;

import com.kingdee.bos.dao.IObjectValue;
import com.kingdee.util.StringUtils;

import kd.isc.iscb.util.dt.D;

public class FloatSetter extends AbstractSetter {

	@Override
	public void set(IObjectValue info, String property, Object value) {
		// Any value is taken by its text form; null or empty stores 0, never null.
		String str = D.s(value) ;
		if(!StringUtils.isEmpty(str)) {
			info.setFloat(property, Float.valueOf(str));
		}else {
			info.setFloat(property, 0);
		}
	}

}
