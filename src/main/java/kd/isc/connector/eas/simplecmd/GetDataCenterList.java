/*
 * Writes the names from Util.getDataCenters as JSON bytes. This is the same list the other
 * commands use to accept or reject a data center.
 */
package kd.isc.connector.eas.simplecmd;

import com.alibaba.fastjson.JSON;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.isc.connector.eas.Util;

public class GetDataCenterList implements SimpleCmd {
    @Override
    public void handle(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        res.getOutputStream().write(JSON.toJSONBytes(Util.getDataCenters()));
    }
}
