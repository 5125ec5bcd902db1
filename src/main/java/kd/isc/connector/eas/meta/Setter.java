/*
 * Contract for writing one mapped value into a business-object property, given related objects by
 * key. It also holds three locales used for multilingual fields.
 */
package kd.isc.connector.eas.meta;

import com.kingdee.bos.dao.IObjectValue;

import java.util.Locale;
import java.util.Map;

public interface Setter {
	public void setValue(IObjectValue info, String property, Object value, Map<String, IObjectValue> relateInfos);
	
	public static final Locale L1 = new Locale("l1");
	public static final Locale L2 = new Locale("l2");
	public static final Locale L3 = new Locale("l3");
}
