/*
 * Writes the value through setBoolean after passing it through D.x.
 */
package kd.isc.connector.eas.meta;

import com.kingdee.bos.dao.IObjectValue;

import kd.isc.iscb.util.dt.D;

public class BooleanSetter extends AbstractSetter {

	@Override
	public void set(IObjectValue info, String property, Object value) {
		info.setBoolean(property, D.x(value));
	}

}
