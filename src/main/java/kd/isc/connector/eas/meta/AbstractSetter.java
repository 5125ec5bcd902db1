/*
 * Base for the property setters: a subclass overrides either set overload, and the four-argument
 * one falls through to the three-argument one. setValue is the entry point; it passes
 * IscBizException through unchanged and wraps any other exception in AssignValueException naming
 * the property.
 */
package kd.isc.connector.eas.meta;

import com.kingdee.bos.dao.IObjectValue;

import java.util.Map;

import kd.isc.iscb.util.except.IscBizException;

public abstract class AbstractSetter implements Setter {

	public void set(IObjectValue info, String property, Object value) {
		throw new UnsupportedOperationException("TODO - " + getClass().getName());
	}
	
	public void set(IObjectValue info, String property, Object value, Map<String, IObjectValue> entries) {
		set(info, property, value);
	}

	@Override
	public void setValue(IObjectValue info, String property, Object value, Map<String, IObjectValue> entries) {
		try {
			set(info, property, value,entries);
		}
		catch (Exception e) {
			if (e instanceof IscBizException) {
				throw (IscBizException) e;
			}
			throw new AssignValueException(property, e);
		}
	}
}
