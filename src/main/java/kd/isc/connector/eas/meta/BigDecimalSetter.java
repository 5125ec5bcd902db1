/*
 * Writes the value through setBigDecimal after passing it through D.n.
 */
package kd.isc.connector.eas.meta;

import com.kingdee.bos.dao.IObjectValue;

import kd.isc.iscb.util.dt.D;

public class BigDecimalSetter extends AbstractSetter {

	@Override
	public void set(IObjectValue info, String property, Object value) {
		info.setBigDecimal(property, D.n(value));
	}

}
