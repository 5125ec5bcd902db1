package kd.isc.connector.eas.simplecmd;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.network.CheckBean;
import kd.isc.iscb.util.network.CheckNetWorkUtil;
import kd.isc.iscb.util.network.CheckResult;

/**
 * ip端口连通性测试
 * 
 * 示例：/telnet?ip=192.168.110.20&port=6443
 *
 */
public class Telnet implements SimpleCmd {

	/**
	 * Checks whether the ip and port from the query are reachable through CheckNetWorkUtil, using
	 * the fixed value 5000. Both outcomes write the elapsed time. Only a failure adds the check's
	 * message as the reason.
	 */
	public void handle(HttpServletRequest req,
			HttpServletResponse res) throws ServletException, IOException {
		String ip = req.getParameter("ip");
		int port = D.i(req.getParameter("port"));
		CheckResult result = CheckNetWorkUtil.telnet(new CheckBean(ip, port, 5000));
		if (result.isSuccess()) {
			// getBytes() without a charset uses the JVM default encoding for the Chinese text.
			res.getOutputStream().write(new StringBuilder("telnet成功，耗时:")
					.append(result.getTimespan())
					.append("ms \r\n")
					.toString().getBytes());
		} else {
			res.getOutputStream().write(new StringBuilder("telnet失败，耗时:")
					.append(result.getTimespan())
					.append("ms \r\n失败原因:")
					.append(result.getMsg()).toString().getBytes());	
		}
	}

}
