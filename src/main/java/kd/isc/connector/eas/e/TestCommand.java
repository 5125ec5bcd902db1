/*
 * Answers the "test" command by resolving the callback URL for the context's data center and
 * calling Util.testCallbackIerp with it. It returns true whenever that call completes without
 * throwing.
 */
package kd.isc.connector.eas.e;

import java.util.Map;

import kd.isc.connector.eas.EasContext;
import kd.isc.connector.eas.Util;
import kd.isc.iscb.util.connector.server.AbstractCommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorCallback;
import kd.isc.iscb.util.connector.server.ConnectorContext;

public class TestCommand extends AbstractCommandExecutor {

	@Override
	public String getCommand() {
		return "test";
	}

	@Override
	protected Object exec(ConnectorContext ctx, Map<String, Object> params) {
		EasContext easContext = (EasContext) ctx;
		final String dataCenter = easContext.getDataCenter();
		String cbUrl = ConnectorCallback.getIerpServerURL(dataCenter);
		Util.testCallbackIerp(dataCenter, cbUrl);
		return true;
	}
}
