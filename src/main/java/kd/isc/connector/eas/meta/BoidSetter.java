/*
 * Writes a BOSUuid property: null clears it, a BOSUuid is stored as it is, and anything else goes
 * through D.s and is parsed with BOSUuid.read.
 */
package kd.isc.connector.eas.meta;

import com.kingdee.bos.dao.IObjectValue;
import com.kingdee.bos.util.BOSUuid;

import kd.isc.iscb.util.dt.D;

public class BoidSetter extends AbstractSetter {

	@Override
	public void set(IObjectValue info, String property, Object value) {
		if (value == null) {
			info.setBOSUuid(property, null);
		} else if (value instanceof BOSUuid) {
			info.setBOSUuid(property, (BOSUuid) value);
		} else {
			info.setBOSUuid(property, BOSUuid.read(D.s(value)));
		}
	}

}
