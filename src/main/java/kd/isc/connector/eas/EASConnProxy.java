/*
 * Servlet that answers a GET in plain text: "OK" after running ConnectionProxy.innerInit when
 * isAccessible accepts the request, and "NOP" otherwise.
 */
package kd.isc.connector.eas;

import com.kingdee.util.StringUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.isc.iscb.util.connector.server.ConnectionProxy;

public class EASConnProxy extends HttpServlet{

	private static final long serialVersionUID = -8986362021657253410L;

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		res.setContentType("text/plain; charset=utf-8");
		ServletOutputStream out = res.getOutputStream();
		if (out != null) {
			try {
				if (isAccessible(req, res)) {
					ConnectionProxy.innerInit();
					out.write("OK".getBytes());
				} else {
					out.write("NOP".getBytes());
				}
			} finally {
				out.close();
			}
		}
	}
	
	public boolean isAccessible(HttpServletRequest req, HttpServletResponse res) {
		String queryString = req.getQueryString();
		// The data center is the last path segment of the request URI, e.g. "/proxy/dc01" gives
		// "dc01".
		int i = req.getRequestURI().lastIndexOf('/');
		String dataCenter = req.getRequestURI().substring(i + 1);
		if (!StringUtils.isEmpty(queryString)) {
			// Validation of the query string against the data center is left to EasContextFactory;
			// a request with a null or empty query string is always refused.
			return EasContextFactory.checkUrlValid(dataCenter, queryString);
		}
		return false;
	}
}
