/*
 * Picks the setter for a property from its data-type description. REF, ENTRIES and ENUM get a
 * fresh setter on each call, built from the data_schema entry. Other names are looked up in a
 * shared map filled once at class load, and a name missing there gets an UnknownTypeSetter built
 * from the type, property and entity.
 */
package kd.isc.connector.eas.meta;

import com.kingdee.bos.metadata.entity.EntityObjectInfo;
import com.kingdee.bos.metadata.entity.PropertyInfo;
import com.kingdee.bos.util.BOSObjectType;

import java.util.HashMap;
import java.util.Map;

public class DataTypeParser {
	private static final String DATA_SCHEMA = "data_schema";
	
	/**
	 * Keys are case-sensitive: "BigDecimal" is the only mixed-case one, and datetime, date and
	 * time share one TimeStampSetter instance.
	 */
	private static final Map<String, Setter> setters = new HashMap<String, Setter>();
	
	static {
		setters.put("string", new StringSetter());
		setters.put("boid", new BoidSetter());
		setters.put("ml_string", new MultiLangSetter());
		setters.put("integer", new IntegerSetter());
		setters.put("boolean", new BooleanSetter());
		setters.put("float", new FloatSetter());
		setters.put("double", new DoubleSetter());
		setters.put("BigDecimal", new BigDecimalSetter());
		setters.put("long", new LongSetter());
		TimeStampSetter timeStampSetter = new TimeStampSetter();
		setters.put("datetime", timeStampSetter);
		setters.put("date", timeStampSetter);
		setters.put("time", timeStampSetter);
	}
	
	
	public static AbstractSetter getSetter(Map<String, Object> dataType, PropertyInfo p,EntityObjectInfo en) {
		String name = (String) dataType.get("name");
		if ("REF".equals(name)) {
			// For REF and ENTRIES the data_schema entry must be a BOSObjectType, and for ENUM a
			// String; otherwise the cast throws ClassCastException.
			BOSObjectType bostype = (BOSObjectType) dataType.get(DATA_SCHEMA);
			return new F7Setter(bostype);
		}
		if ("ENTRIES".equals(name)) {
			BOSObjectType bostype = (BOSObjectType) dataType.get(DATA_SCHEMA);
			return new EntriesSetter(bostype);
		}
		if ("ENUM".equals(name)) {
			return new EnumSetter( (String)dataType.get(DATA_SCHEMA));
		}
		Setter setter = setters.get(name);
		if(setter == null) {
			setter = new UnknownTypeSetter(dataType,p,en);
		}
		return (AbstractSetter)setter;
	}

}
