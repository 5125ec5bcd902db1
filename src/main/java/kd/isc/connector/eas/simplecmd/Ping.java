/*
 * Pings the host named by the ip query parameter through CheckNetWorkUtil, using a CheckBean built
 * with the fixed value 5000. It writes the elapsed time and the check's message to the response
 * whether the ping succeeded or not.
 */
package kd.isc.connector.eas.simplecmd;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.isc.iscb.util.network.CheckBean;
import kd.isc.iscb.util.network.CheckNetWorkUtil;
import kd.isc.iscb.util.network.CheckResult;

/**
 * ping测试
 * 
 * 示例：/ping?ip=192.168.110.20
 *
 */
public class Ping implements SimpleCmd {

	public void handle(HttpServletRequest req,
			HttpServletResponse res) throws ServletException, IOException {
		String ip = req.getParameter("ip");
		CheckResult result = CheckNetWorkUtil.ping(new CheckBean(ip, 5000));
		// getBytes() without a charset uses the JVM default encoding, so how the Chinese prefix
		// arrives depends on the server's settings.
		res.getOutputStream().write(new StringBuilder("ping耗时:")
				.append(result.getTimespan())
				.append("ms \r\n")
				.append(result.getMsg()).toString().getBytes());
	}

}
