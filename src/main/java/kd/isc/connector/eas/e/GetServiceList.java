package kd.isc.connector.eas.e;

import com.kingdee.bos.metadata.IMetaDataLoader;
import com.kingdee.bos.metadata.MetaDataLoaderFactory;
import com.kingdee.bos.metadata.bo.MethodCollection;
import com.kingdee.bos.metadata.bo.MethodInfo;
import com.kingdee.bos.metadata.facade.FacadeCollection;
import com.kingdee.bos.metadata.facade.FacadeInfo;
import com.kingdee.bos.service.job.util.Ctx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.isc.connector.eas.EasContext;
import kd.isc.iscb.util.connector.server.AbstractCommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;

public class GetServiceList extends AbstractCommandExecutor {
	@Override
	public String getCommand() {
		return "get_services";
	}

	@Override
	protected List<String> exec(ConnectorContext ctx, Map<String, Object> params) {
		return get(ctx);
	}

	public static List<String> get(ConnectorContext ctx) {
		String dataCenter = ((EasContext) ctx).getDataCenter();
		IMetaDataLoader loader = MetaDataLoaderFactory.getMetaDataLoader(Ctx.newShadowContext(dataCenter));
		FacadeCollection c = loader.getFacadeCollection();
		List<String> list = new ArrayList<String>(c.size());
		for (int i = 0; i < c.size(); i++) {
			FacadeInfo facade = c.get(i);
			String name = facade.getFullName();
			// Either permission is enough. A facade passing neither check contributes no entries
			// at all.
			if (ctx.isValid(name, ConnectorContext.Operation.READ) || ctx.isValid(name, ConnectorContext.Operation.EXECUTE)) {
				MethodCollection methods = facade.getAllMethods();
				for (int j = 0; j < methods.size(); j++) {
					MethodInfo m = methods.get(j);
					list.add(new StringBuilder("facade://").append(name).append(":").append(m.getRealName()).toString());
				}
			}
		}
		return list;
	}
}
