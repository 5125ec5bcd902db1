/*
 * Caches, per data center and bostype, a map from property name to Setter built from entity
 * metadata. getSchema fills the nested concurrent maps lazily on first use. A listener registered
 * at class load empties the whole cache whenever metadata is cleared, so schemas are rebuilt on
 * the next call.
 */
package kd.isc.connector.eas.meta;

import com.kingdee.bos.Context;
import com.kingdee.bos.dao.xml.impl.MetadataCleaner;
import com.kingdee.bos.dao.xml.impl.MetadataClearListener;
import com.kingdee.bos.metadata.IMetaDataLoader;
import com.kingdee.bos.metadata.MetaDataLoaderFactory;
import com.kingdee.bos.metadata.entity.EntityObjectInfo;
import com.kingdee.bos.metadata.entity.PropertyCollection;
import com.kingdee.bos.metadata.entity.PropertyInfo;
import com.kingdee.bos.service.job.util.Ctx;
import com.kingdee.bos.util.BOSObjectType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.isc.connector.eas.EasContext;
import kd.isc.connector.eas.e.GetEntityInfo;
import kd.isc.iscb.util.except.IscBizException;

public class SchemaCache {
	private static final Map<String, Map<BOSObjectType, Map<String, Setter>>> cache = new ConcurrentHashMap<String, Map<BOSObjectType, Map<String, Setter>>>();

	static {
		// Both clearAll and a single-key clear drop every data center, so any metadata change
		// forces all schemas to rebuild.
		MetadataCleaner.registerListener(new MetadataClearListener() {
			public void clearAll() {
				EasContext.getErrLogger().warn("响应dep清除缓存调用");
				cache.clear();
			}

			public void clear(String key) {
				EasContext.getErrLogger().warn("响应dep清除缓存调用");
				cache.clear();
			}
		});
	}

	public static Map<String, Setter> getSchema(String dataCenter, BOSObjectType type) {
		// The first level is keyed by data center and the second by bostype.
		Map<BOSObjectType, Map<String, Setter>> map = cache.get(dataCenter);
		if (map == null) {
			map = new ConcurrentHashMap<BOSObjectType, Map<String, Setter>>();
			cache.put(dataCenter, map);
		}
		Map<String, Setter> schema = map.get(type);
		if (schema == null) {
			schema = generateSchema(dataCenter, type);
			map.put(type, schema);
		}
		return schema;
	}

	private static Map<String, Setter> generateSchema(String dataCenter, BOSObjectType type) {
		// A shadow context for the data center is used, so metadata is read independently of the
		// caller's context.
		Context ctx=Ctx.newShadowContext(dataCenter);
		IMetaDataLoader loader = MetaDataLoaderFactory.getMetaDataLoader(ctx);
		EntityObjectInfo en = loader.getEntity(type);
		Map<String, Setter> schema = new HashMap<String, Setter>();
		// Inherited properties are included once each, so fields from parent entities also get
		// setters.
		PropertyCollection properties = en.getInheritedNoDuplicatedProperties();
		for (int i = 0; i < properties.size(); i++) {
			findEachPropSetter(en, schema, properties, i);
		}
		// The schema is returned read-only because the same instance is shared by every caller
		// through the cache.
		return Collections.unmodifiableMap(schema);
	}

	/**
	 * One failing property aborts the whole build, with the entity and property in the message,
	 * and nothing is cached for that type.
	 */
	public static void findEachPropSetter(EntityObjectInfo en, Map<String, Setter> schema,
			PropertyCollection properties, int i) {
		PropertyInfo p = properties.get(i);
		try {
			Map<String, Object> dataType = GetEntityInfo.getDataType(p, en);
			Setter setter = DataTypeParser.getSetter(dataType, p, en);
			schema.put(p.getName(), setter);
		} catch (Exception e) {
			throw new IscBizException("find entity[" + en.toString() + "] property[" + p + "]'s setter caught ex:", e);
		}
	}

}
