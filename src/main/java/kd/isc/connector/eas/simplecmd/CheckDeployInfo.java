/*
 * HTTP command that compares the connection settings a caller sends with what a data center
 * records as deployed, and writes a JSON list of label and message pairs. The request body parses
 * to one string, which is decrypted with the data center's deploy key into a settings map. The
 * deployed record is read over a database connection, and its fisc_access_key is decrypted into a
 * second map. checkEasDeployInfo then returns either one blocking problem, or up to two user
 * findings, or a single pass entry.
 */
package kd.isc.connector.eas.simplecmd;

import com.kingdee.bos.BOSException;
import com.kingdee.bos.service.job.util.DbConnector;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.isc.connector.eas.ACL;
import kd.isc.connector.eas.EasContextFactory;
import kd.isc.connector.eas.Util;
import kd.isc.iscb.util.connector.IscHubConfigUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.misc.Cipher;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;

public class CheckDeployInfo implements SimpleCmd {
    private static final String ISC_HUB = "isc_hub";
    private static final String USER = "user";

    @Override
    public void handle(HttpServletRequest req, HttpServletResponse res) throws IOException {
        // The body is read before the data center is validated, so it is consumed even when the
        // answer is 404.
        String reqParam = readReq(req);
        String dataCenter = D.s(req.getParameter("dataCenter"));
        List<String> dataCenterList = Util.getDataCenters();

        // Only data centers listed by Util.getDataCenters are checked. Any other value gets 404
        // and the body is never decrypted.
        if (dataCenterList.contains(dataCenter)) {
            checkDeployInfo(res, dataCenter, getIerpInfo(reqParam, dataCenter));
        } else {
            res.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    private void checkDeployInfo(HttpServletResponse res, String dataCenter, Map<String, Object> ierpInfo) throws IOException {
        Connection cn = null;
        try {
            // The connection is always closed in finally. A BOSException is rethrown as
            // CONNECTION_FAILURE naming the data center.
            cn = DbConnector.getConnection(dataCenter);
            Map<String, Object> deployInfo = IscHubConfigUtil.getDeployInfo(cn);

            res.getOutputStream().write(Json.toString(checkEasDeployInfo(deployInfo, ierpInfo, dataCenter)).getBytes(D.UTF_8));
        } catch (BOSException e) {
            throw DatabaseError.CONNECTION_FAILURE.create(e, dataCenter);
        } finally {
            DbUtil.close(cn, false);
        }
    }

    /**
     * A missing deployment, or one made by a different hub, yields exactly one entry. Otherwise
     * the list holds at most one callback-user finding and one EAS-user finding, or one pass entry
     * when both checks succeed.
     */
    private List<Pair> checkEasDeployInfo(Map<String, Object> deployData, Map<String, Object> ierpInfo, String dataCenter) {
        if (deployData == null) {
            return Collections.singletonList(new Pair("连接账套", "EAS连接未部署，请先部署后再检测部署信息"));
        }
        // The stored access key is ciphertext. Decrypting it gives the JSON settings saved at
        // deploy time, which are compared below with the request's map.
        Map<String, Object> deployInfo = (Map<String, Object>) Json.toObject(Cipher.decrypt(D.s(deployData.get("fisc_access_key"))));

        // A different isc_hub value means the deployment belongs to another system, so the user
        // checks are skipped.
        if (isDeployedByOtherIerp(ierpInfo, deployInfo)) {
            return Collections.singletonList(new Pair("连接账套", "该EAS账套已被URL为【" + deployData.get("fierp_server_url") + "】的【" + deployInfo.get("accountName") + "】账套部署，请重新部署。"));
        }

        List<Pair> checkList = new ArrayList<>();
        checkIerpUser(ierpInfo, deployInfo, checkList);  // 回调代理用户的用户名/密码错误
        checkEasUser(ierpInfo, dataCenter, checkList);  //EAS登录用户密码错误

        if (checkList.isEmpty()) {
            checkList.add(new Pair("检查通过", "检查通过，无差异项"));
        }
        return checkList;
    }

    /**
     * Existence is checked first, so a missing user is never also reported as having a wrong
     * password.
     */
    private void checkEasUser(Map<String, Object> ierpInfo, String dataCenter, List<Pair> checkList) {
        if (easUserNotExsits(ierpInfo, dataCenter)) {
            checkList.add(new Pair("EAS登录用户", "用户【" + ierpInfo.get("easUser") + "】在【" + dataCenter + "】账套中不存在。"));
        } else if (easUserPwdChanged(ierpInfo, dataCenter)) {
            checkList.add(new Pair("EAS登录用户密码", "连接配置中【EAS登录用户密码】错误，请在连接配置中输入正确的密码并重新部署。"));
        }
    }

    /**
     * A changed user name hides any password difference. Passwords are compared only when the user
     * names match.
     */
    private void checkIerpUser(Map<String, Object> ierpInfo, Map<String, Object> deployInfo, List<Pair> checkList) {
        if (ierpUserChanged(ierpInfo, deployInfo)) {
            checkList.add(new Pair("当前账套回调代理用户", "连接配置中【当前账套回调代理用户】："
                    + ierpInfo.get(USER)
                    + "  ，已部署代理用户："
                    + deployInfo.get(USER)
                    + "，请重新部署。"));
        } else if (ierpUserPwdChanged(ierpInfo, deployInfo)) {
            checkList.add(new Pair("当前账套回调代理用户密码", "连接配置中【当前账套回调代理用户】："
                    + ierpInfo.get(USER)
                    + "的密码发生变更，请重新部署。"));
        }
    }

    /**
     * An empty string from innerGetUserInfo is taken to mean the user does not exist in that data
     * center.
     */
    private boolean easUserNotExsits(Map<String, Object> ierpInfo, String dataCenter) {
        String easUser = D.s(ierpInfo.get("easUser"));
        String value = EasContextFactory.innerGetUserInfo(easUser, dataCenter);

        if (value.length() == 0) {
            return true;
        }
        return false;
    }

    private boolean easUserPwdChanged(Map<String, Object> ierpInfo, String dataCenter) {
        return !checkEasUserAndPassword(ierpInfo, dataCenter);
    }

    private boolean ierpUserPwdChanged(Map<String, Object> ierpInfo, Map<String, Object> deployInfo) {
        return !ierpInfo.get("user_pwd").equals(deployInfo.get("user_pwd"));
    }

    private boolean ierpUserChanged(Map<String, Object> ierpInfo, Map<String, Object> deployInfo) {
        return !ierpInfo.get(USER).equals(deployInfo.get(USER));
    }

    private boolean isDeployedByOtherIerp(Map<String, Object> ierpInfo, Map<String, Object> deployInfo) {
        return !ierpInfo.get(ISC_HUB).equals(deployInfo.get(ISC_HUB));
    }

    /**
     * The body is parsed as JSON and must yield a string, which getIerpInfo then decrypts.
     */
    private static String readReq(HttpServletRequest req) throws IOException {
        final Reader reader = new InputStreamReader(req.getInputStream(), "UTF-8");
        try {
            return (String) Json.toObject(reader);
        } finally {
            reader.close();
        }
    }

    /**
     * The deploy key is per data center, so the same request string only decrypts into the
     * settings map under the data center it was made for.
     */
    private Map<String, Object> getIerpInfo(String reqParam, String dataCenter) {
        String key = EasContextFactory.getDeployKey(dataCenter);
        String data = ACL.decrypt(reqParam, key);

        return (Map<String, Object>) Json.toObject(data);
    }

    /**
     * A one-element result from getUserInfo passes only when the request carries no
     * easUserPassword. Longer results are verified by checkPwdWithoutException.
     */
    private boolean checkEasUserAndPassword(Map<String, Object> reqData, String dataCenter) {
        String easUser = D.s(reqData.get("easUser"));
        String easUserPassword = D.s(reqData.get("easUserPassword"));
        String[] info = EasContextFactory.getUserInfo(easUser, dataCenter);

        if (info.length == 1) {
            if (easUserPassword == null) {
                return true;
            }
            return false;
        }
        return EasContextFactory.checkPwdWithoutException(easUserPassword, info, dataCenter);
    }
}
