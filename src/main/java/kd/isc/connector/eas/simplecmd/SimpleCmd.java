/*
 * Contract for small HTTP commands: each implementation reads its own query parameters and writes
 * its text result to the response.
 */
package kd.isc.connector.eas.simplecmd;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface SimpleCmd {

	public abstract void handle(HttpServletRequest req,
			HttpServletResponse res) throws ServletException, IOException;

}
