// Stand-in for the integration utility library: one result row with case-insensitive (lowercased) labels.
package kd.isc.iscb.util.db;

import java.util.LinkedHashMap;
import java.util.Locale;

public class DataRow extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    @Override
    public Object put(String label, Object value) {
        return super.put(label.toLowerCase(Locale.ENGLISH), value);
    }

    @Override
    public Object get(Object label) {
        return super.get(label instanceof String ? ((String) label).toLowerCase(Locale.ENGLISH) : label);
    }

    @Override
    public boolean containsKey(Object label) {
        return super.containsKey(label instanceof String ? ((String) label).toLowerCase(Locale.ENGLISH) : label);
    }

    public Object getValue(String label) {
        return get(label);
    }
}
