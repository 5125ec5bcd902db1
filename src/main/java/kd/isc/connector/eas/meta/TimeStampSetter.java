/*
 * Stores a timestamp property. Null is written explicitly, and other values go through D.t.
 */
package kd.isc.connector.eas.meta;

import com.kingdee.bos.dao.IObjectValue;

import kd.isc.iscb.util.dt.D;

public class TimeStampSetter  extends AbstractSetter{

	@Override
	public void set(IObjectValue info, String property, Object value) {
		if(value == null){
			info.setTimestamp(property, null);
		}else{
			info.setTimestamp(property, D.t(value));
		}
	}

}
