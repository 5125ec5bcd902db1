/*
 * Writes a multilingual text property. A map supplies one text per locale key, and any other value
 * writes the same text under all three locales.
 */
package kd.isc.connector.eas.meta;

import com.kingdee.bos.dao.IObjectValue;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.isc.iscb.util.dt.D;

public class MultiLangSetter extends AbstractSetter {

	@Override
	public void set(IObjectValue info, String property, Object value) {
		if (value instanceof Map) {
			for (Map.Entry<String, Object> e : (Set<Map.Entry<String, Object>>) ((Map) value).entrySet()) {
				String s = D.s(e.getValue());
				// For example, {en_US: "Box", fr_FR: "Boite"} writes Box to L1 and Boite to L2. A
				// second key that also maps to L2 overwrites the first.
				info.put(property, s, getLocale(e));
			}
		} else {
			String s = D.s(value);
			info.put(property, s, L1);
			info.put(property, s, L2);
			info.put(property, s, L3);
		}
	}

	/**
	 * Unrecognised keys fall back to L2, the same locale as zh_CN.
	 */
	private Locale getLocale(java.util.Map.Entry<String, Object> e) {
		String key = e.getKey();
		if (key.equals("zh_CN")) {
			return L2;
		} else if (key.equals("zh_TW")) {
			return L3;
		} else if (key.equals("en_US")) {
			return L1;
		} else {
			return L2;
		}
	}

}
