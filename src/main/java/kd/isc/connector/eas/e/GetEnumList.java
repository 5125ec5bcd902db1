/*
 * Serves the "get_enums" command by listing the full names of enum metadata in the EAS data center
 * bound to the connector context. Only enums the context allows for reading are kept. exec
 * delegates to the static get, which GetMetaList also calls, so both paths share the same filter.
 */
package kd.isc.connector.eas.e;

import com.kingdee.bos.metadata.IMetaDataLoader;
import com.kingdee.bos.metadata.MetaDataLoaderFactory;
import com.kingdee.bos.metadata.resource.BizEnumCollection;
import com.kingdee.bos.metadata.resource.BizEnumInfo;
import com.kingdee.bos.service.job.util.Ctx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.isc.connector.eas.EasContext;
import kd.isc.iscb.util.connector.server.AbstractCommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;

public class GetEnumList extends AbstractCommandExecutor {
	@Override
	public String getCommand() {
		return "get_enums";
	}

	@Override
	protected List<String> exec(ConnectorContext ctx, Map<String, Object> params) {
		return get(ctx);
	}

	public static List<String> get(ConnectorContext ctx) {
		String dataCenter = ((EasContext) ctx).getDataCenter();
		// The metadata loader comes from a shadow context built from the data-center name. The
		// context must be an EasContext, or the cast above throws ClassCastException.
		IMetaDataLoader loader = MetaDataLoaderFactory.getMetaDataLoader(Ctx.newShadowContext(dataCenter));
		BizEnumCollection c = loader.getEnumCollection();
		List<String> list = new ArrayList<String>(c.size());
		for (int i = 0; i < c.size(); i++) {
			BizEnumInfo en = c.get(i);
			String name = en.getFullName();
			// Names failing the READ check are dropped silently, so the list can be shorter than
			// the collection it was sized from.
			if (ctx.isValid(name, ConnectorContext.Operation.READ)) {
				list.add(name);
			}
		}
		return list;
	}

}
