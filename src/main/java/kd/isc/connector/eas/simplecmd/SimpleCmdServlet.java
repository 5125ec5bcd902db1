/*
 * Handles GET and POST the same way. The path segment after the servlet mapping picks one command
 * from a fixed table, and the response gets a UTF-8 plain-text content type before the command
 * receives the request and response.
 */
package kd.isc.connector.eas.simplecmd;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 简单命令入口：/queryEasInfo/&lt;name&gt; 交给同名的 SimpleCmd 处理，未知名称返回404
 */
public class SimpleCmdServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Filled once in the static block and only read afterwards; each command instance is shared by
	 * all requests.
	 */
	private static final Map<String, SimpleCmd> cmds = new HashMap<String, SimpleCmd>();

	static {
		cmds.put("ping", new Ping());
		cmds.put("telnet", new Telnet());
		cmds.put("curl", new Curl());
		cmds.put("getDataCenterList", new GetDataCenterList());
		cmds.put("getTriggerBindingList", new GetTriggerBindingList());
		cmds.put("getPwdEncrytAlgorithm", new GetPwdEncrytAlgorithm());
		cmds.put("checkDeployInfo", new CheckDeployInfo());
		cmds.put("enableDebugLog", new EnableDebugLog());
		cmds.put("disableDebugLog", new DisableDebugLog());
		cmds.put("setDelay", new SetDelay());
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		String path = req.getPathInfo();
		// Path info starts with a slash, so /ping looks up ping. A request without path info, or
		// with an unknown name, gets 404; a nested path such as /ping/x looks up ping/x and also
		// fails.
		SimpleCmd cmd = path == null ? null : cmds.get(path.substring(1));
		if (cmd == null) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		res.setContentType("text/plain; charset=utf-8");
		cmd.handle(req, res);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		doGet(req, res);
	}
}
