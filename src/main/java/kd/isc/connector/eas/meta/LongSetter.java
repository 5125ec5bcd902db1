/*
 * Stores the value into a long property after passing it through D.l.
 */
package kd.isc.connector.eas.meta;

import com.kingdee.bos.dao.IObjectValue;

import kd.isc.iscb.util.dt.D;

public class LongSetter extends AbstractSetter {

	@Override
	public void set(IObjectValue info, String property, Object value) {
		info.setLong(property, D.l(value));
	}

}
