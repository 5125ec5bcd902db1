/*
 * Stores the result of D.s for the value into a string property.
 */
package kd.isc.connector.eas.meta;

import com.kingdee.bos.dao.IObjectValue;

import kd.isc.iscb.util.dt.D;

public class StringSetter extends AbstractSetter {

	@Override
	public void set(IObjectValue info, String property, Object value) {
		info.setString(property, D.s(value));
	}

}
