/*
 * Diagnostic command that runs a network check against the url query parameter. It writes the
 * elapsed milliseconds and the check's message as plain text.
 */
package kd.isc.connector.eas.simplecmd;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.isc.iscb.util.network.CheckBean;
import kd.isc.iscb.util.network.CheckNetWorkUtil;
import kd.isc.iscb.util.network.CheckResult;

public class Curl implements SimpleCmd {

    @Override
    public void handle(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        String url = req.getParameter("url");

        CheckResult result = CheckNetWorkUtil.curl(new CheckBean(url));

        // getBytes() without a charset uses the platform default encoding, so the bytes of the
        // Chinese prefix depend on the server's settings.
        res.getOutputStream().write(("curl耗时:" + result.getTimespan() + "ms \r\n" + result.getMsg()).getBytes());
    }
}
