/*
 * Lists the full names of concrete, table-backed entities in the context's data center that the
 * connector context allows to be read or written. exec delegates to the static get, which loads
 * the entity collection and filters it, keeping loader order.
 */
package kd.isc.connector.eas.e;

import com.kingdee.bos.metadata.IMetaDataLoader;
import com.kingdee.bos.metadata.MetaDataLoaderFactory;
import com.kingdee.bos.metadata.entity.EntityObjectCollection;
import com.kingdee.bos.metadata.entity.EntityObjectInfo;
import com.kingdee.bos.service.job.util.Ctx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.isc.connector.eas.EasContext;
import kd.isc.iscb.util.connector.server.AbstractCommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;

// 获取实体列表
public class GetEntityList extends AbstractCommandExecutor {
	public String getCommand() {
		return "get_entities";
	}

	@Override
	protected List<String> exec(ConnectorContext ctx, Map<String, Object> params) {
		return get(ctx);
	}

	public static List<String> get(ConnectorContext ctx) {
		String dataCenter = ((EasContext) ctx).getDataCenter();
		IMetaDataLoader loader = MetaDataLoaderFactory.getMetaDataLoader(Ctx.newShadowContext(dataCenter));
		EntityObjectCollection c = loader.getEntityCollection();// 返回实体的集合

		List<String> list = new ArrayList<String>(c.size());
		for (int i = 0; i < c.size(); i++) {
			EntityObjectInfo en = c.get(i);
			// Abstract entities and entities without a mapped table are left out.
			if (en.isAbstract() || en.getTable() == null) {
				continue;
			}

			String name = en.getFullName(); // 获取实体的长名
			// Either read or write permission is enough to include the name.
			if (ctx.isValid(name, ConnectorContext.Operation.READ)
					|| ctx.isValid(name, ConnectorContext.Operation.WRITE)) {
				list.add(name);
			}
		}
		return list;
	}
}
