/*
 * Describes one enum as a map holding its full name, a hashed name, a title and its constant
 * values. exec builds a loader for the context's data center and delegates to getEnumInfo.
 * GetEntityInfo also calls getEnumInfo directly for enum-typed properties.
 */
package kd.isc.connector.eas.e;

import com.kingdee.bos.metadata.IMetaDataLoader;
import com.kingdee.bos.metadata.MetaDataLoaderFactory;
import com.kingdee.bos.metadata.MetaDataPK;
import com.kingdee.bos.metadata.resource.BizEnumInfo;
import com.kingdee.bos.metadata.resource.BizEnumValueCollection;
import com.kingdee.bos.metadata.resource.BizEnumValueInfo;
import com.kingdee.bos.service.job.util.Ctx;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.connector.eas.EasContext;
import kd.isc.connector.eas.Util;
import kd.isc.iscb.util.connector.server.AbstractCommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;

// 获取枚举元数据
public class GetEnumInfo extends AbstractCommandExecutor {
	public String getCommand() {
		return "get_enum_info";
	}

	@Override
	protected Map<String, Object> exec(ConnectorContext ctx, Map<String, Object> params) {
		String dataCenter = ((EasContext) ctx).getDataCenter();
		IMetaDataLoader loader = MetaDataLoaderFactory.getMetaDataLoader(Ctx.newShadowContext(dataCenter));
		return getEnumInfo(loader, D.s(params.get("name")));
	}

	static Map<String, Object> getEnumInfo(IMetaDataLoader loader, String full_name) {
		BizEnumInfo en = loader.getEnum(MetaDataPK.create(full_name)); // 获取枚举类型信息

		Map<String, Object> meta = new LinkedHashMap<String, Object>();
		meta.put("full_name", en.getFullName());
		// The name is the hash of the full name, the same value GetEntityInfo stores as
		// data_schema on enum fields, which links those fields to this description.
		meta.put("name", Hash.mur32(en.getFullName()));
		meta.put("type", "ENUM");
		meta.put("title", Util.getTitle(en));
		meta.put("consts", getValues(en));
		return meta;
	}

	/**
	 * A null value collection yields an empty list. Otherwise items are indexed from 1 in
	 * collection order, and each value is trimmed.
	 */
	static Object getValues(BizEnumInfo en) {
		ArrayList<Object> values = new ArrayList<Object>();
		BizEnumValueCollection c = en.getEnumValue(); // 获取枚举关联的枚举值集合
		if (c == null) {
			return values;
		}
		for (int i = 0; i < c.size(); i++) {
			BizEnumValueInfo v = c.get(i);
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("index", i + 1);
			item.put("name", Util.trim(D.s(v.getValue())));
			item.put("label", Util.getLabel(v));
			values.add(item);
		}
		return values;
	}
}
