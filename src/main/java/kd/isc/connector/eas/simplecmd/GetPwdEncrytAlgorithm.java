/*
 * Replies with a password algorithm name, encrypted with Cipher, for a data center given by the dc
 * parameter. Data centers not in Util.getDataCenters get 404.
 */
package kd.isc.connector.eas.simplecmd;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.isc.connector.eas.TableUtil;
import kd.isc.connector.eas.Util;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Cipher;

public class GetPwdEncrytAlgorithm implements SimpleCmd {
    @Override
    public void handle(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        String dataCenter = D.s(req.getParameter("dc"));
        List<String> dataCenterList = Util.getDataCenters();

        if (dataCenterList.contains(dataCenter)) {
            Table table = TableUtil.getTable(dataCenter, "T_PM_USER");
            // MD5 is returned when T_PM_USER has no fpasswordtype column. Only when that column
            // exists is the name looked up through Util.getAlgorithm with a fixed id.
            String algorithm = "MD5";

            if (table.hasField("fpasswordtype")) {
                algorithm = Util.getAlgorithm(dataCenter, "00000000-0000-0000-0000-00000000000013B7DE7F");
            }
            res.getOutputStream().write(Cipher.encrypt(algorithm).getBytes());
        } else {
            res.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }
}
