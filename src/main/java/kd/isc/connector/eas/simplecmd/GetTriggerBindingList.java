/*
 * Returns every row of T_ISCB_CON_EVT_BND, as pretty-printed JSON, from the data center named by
 * the raw query string.
 */
package kd.isc.connector.eas.simplecmd;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.kingdee.bos.BOSException;
import com.kingdee.bos.service.job.util.SQL;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.isc.iscb.util.misc.StringUtil;

public class GetTriggerBindingList implements SimpleCmd {
    @Override
    public void handle(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        // The whole query string is used as the data center name. A request ending in ?dc=x would
        // therefore look up a data center called dc=x.
        String dc = req.getQueryString();
        String sql = "select * from T_ISCB_CON_EVT_BND";

        try {
            ArrayList<?> result = SQL.executeQuery(dc, sql);
            res.getOutputStream().write(JSON.toJSONBytes(result, SerializerFeature.PrettyFormat));
        } catch (BOSException e) {
            res.getOutputStream().write(StringUtil.toString(e).getBytes());
        }
    }
}
