/*
 * Builds connector contexts from incoming connector URLs after checking who is calling, and
 * supplies the command executors the dispatcher runs. parseURL has two paths. A query string
 * starting with "deploy." is decrypted with a per-data-center deploy key and checked for
 * freshness. Any other query string is decrypted with the data center's access key, checked for
 * freshness and matched against a single user row. User rows are read through a static
 * synchronized cache keyed by user and data center, which init and the deploy check clear. Class
 * loading installs the task executor, a query-string cache cleaner job and a business listener;
 * initEachDC then prepares tables and per-data-center cleaner jobs, each job at most once.
 */
package kd.isc.connector.eas;

import com.kingdee.bos.BOSException;
import com.kingdee.bos.service.CannotCreateServiceManagerException;
import com.kingdee.bos.service.ServiceManagerFactory;
import com.kingdee.bos.service.job.core.Job;
import com.kingdee.bos.service.job.core.JobManager;
import com.kingdee.bos.service.job.util.SQL;
import com.kingdee.bos.util.CryptException;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.connector.eas.e.CallService;
import kd.isc.connector.eas.e.CheckInitState;
import kd.isc.connector.eas.e.CreateAttachment;
import kd.isc.connector.eas.e.DoBatchBizActionService;
import kd.isc.connector.eas.e.DoBizAction;
import kd.isc.connector.eas.e.DoDataAction;
import kd.isc.connector.eas.e.EasAttachEvents;
import kd.isc.connector.eas.e.EasCallDataHandler;
import kd.isc.connector.eas.e.EasCallbackHandler;
import kd.isc.connector.eas.e.EasDetachEvents;
import kd.isc.connector.eas.e.EasEventHandler;
import kd.isc.connector.eas.e.GetEntityInfo;
import kd.isc.connector.eas.e.GetEntityList;
import kd.isc.connector.eas.e.GetEnumInfo;
import kd.isc.connector.eas.e.GetEnumList;
import kd.isc.connector.eas.e.GetIndexInfo;
import kd.isc.connector.eas.e.GetMetaList;
import kd.isc.connector.eas.e.GetServiceInfo;
import kd.isc.connector.eas.e.GetTableInfo;
import kd.isc.connector.eas.e.GetWorkflowState;
import kd.isc.connector.eas.e.InitEnv;
import kd.isc.connector.eas.e.InitiateWorkflow;
import kd.isc.connector.eas.e.InvokeBotp;
import kd.isc.connector.eas.e.IsAttachmentChanged;
import kd.isc.connector.eas.e.IscBizListener;
import kd.isc.connector.eas.e.PushDataJobHandler;
import kd.isc.connector.eas.e.PushPermission;
import kd.isc.connector.eas.e.QueryWorkflowState;
import kd.isc.connector.eas.e.RemoteDeploy;
import kd.isc.connector.eas.e.RemoteUndeploy;
import kd.isc.connector.eas.e.RepushEventData;
import kd.isc.connector.eas.e.RetrieveAttachList;
import kd.isc.connector.eas.e.RetrieveAttachment;
import kd.isc.connector.eas.e.RetrieveData;
import kd.isc.connector.eas.e.TestCommand;
import kd.isc.connector.eas.notify.NotifyUtil;
import kd.isc.iscb.util.connector.EventBindingCache;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.server.CommandDispatcher;
import kd.isc.iscb.util.connector.server.CommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectionProxy;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.connector.server.ContextFactory;
import kd.isc.iscb.util.connector.server.DefaultTaskExecutor;
import kd.isc.iscb.util.connector.server.SerializableResultManager;
import kd.isc.iscb.util.connector.server.TaskExecutor;
import kd.isc.iscb.util.data.Counter;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Cipher;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Logger;
import kd.isc.iscb.util.script.encoding.EncryptUtil;
import kd.isc.iscb.util.script.misc.log.LoggerFactory;

public class EasContextFactory implements ContextFactory {
    private static final String ERROR_MESSAGE = "用户名或密码错。";

    /**
     * parse connector context
     *
     * @param URL         connector url, ending with the data center
     * @param queryString encrypted auth info, or "deploy." followed by the deploy token
     */
    @Override
    public ConnectorContext parseURL(String URL, String queryString, Map<String, Object> params) {
        // The scheme is the text before "://"; if the URL has no "://", indexOf returns -1 and
        // substring throws.
        final String protocal = URL.substring(0, URL.indexOf("://"));

        if (queryString.startsWith("deploy.")) {
            String dataCenter = URL.substring(URL.lastIndexOf('/') + 1);
            String hash = checkForDeploy(dataCenter, queryString);
            // Deploy contexts get the fixed user id and the hash carried inside the token, but no
            // access key.
            return new EasContext(dataCenter, "00000000-0000-0000-0000-00000000000013B7DE7F", queryString, protocal, hash, null);
        }

        Map<String, Object> auth = parseURL(URL, queryString);

        // The "get_result" command skips this freshness check; every other command must carry a
        // timestamp within TOKEN_TIME_OUT.
        checkTimestamp(auth, params);

        String dataCenter = D.s(auth.get("d"));
        // This throws for an unknown user or a wrong password, so a non-deploy context is built
        // only after the password check passes; it yields the stored fid even if the caller sent a
        // user number.
        String userId = checkLoginInfo(auth, dataCenter);
        String key = D.s(auth.get("key"));
        return new EasContext(dataCenter, userId, queryString, protocal, null, key);
    }

    /**
     * initiate connector context
     *
     * @param config connector config.
     */
    @Override
    public List<CommandExecutor> init(Map<String, String> config) {
        // Clearing the user cache makes the next lookups re-read T_PM_USER, so user or password
        // changes take effect after re-init.
        cache.clear();
        setLogger();
        ACL.init(config);
        ACL.initFromDB();
        return getExecutors();
    }

    private void setLogger() {
        CommandDispatcher.setLogger(new Logger() {
            @Override
            public void error(String message, Throwable e) {
                EasContext.getErrLogger().error(message, e);
            }
        });
        // A logger factory is installed only when none is set yet, so an existing one is kept.
        if (!LoggerFactory.REF.isInitiated()) {
            //setup isc loggerFactory
            LoggerFactory.REF.set(new IscLoggerFactory());
        }
    }

    /**
     * A new list is built on each call, in the order the executors are added below.
     */
    private List<CommandExecutor> getExecutors() {
        List<CommandExecutor> list = new ArrayList<>();
        list.add(new TestCommand());
        list.add(new GetEntityList());
        list.add(new GetEntityInfo());
        list.add(new GetEnumList());
        list.add(new GetEnumInfo());
        list.add(new GetMetaList());
        list.add(new GetTableInfo());
        list.add(new GetServiceInfo());
        list.add(new GetIndexInfo());
        list.add(new RetrieveData());
        list.add(new DoBizAction());
        list.add(new DoDataAction());
        list.add(new EasAttachEvents());
        list.add(new EasDetachEvents());
        list.add(new EasCallDataHandler());
        list.add(new RemoteDeploy());
        list.add(new PushPermission());
        list.add(new CallService());
        list.add(new RepushEventData());
        list.add(new InitEnv());
        list.add(new CheckInitState());
        list.add(new EasCallbackHandler());
        list.add(new EasEventHandler());
        list.add(new RetrieveAttachment());
        list.add(new CreateAttachment());
        list.add(new IsAttachmentChanged());
        list.add(new RetrieveAttachList());
        list.add(new InvokeBotp());
        list.add(new QueryWorkflowState());
        list.add(new InitiateWorkflow());
        list.add(new GetWorkflowState());
        list.add(new RemoteUndeploy());
        list.add(new DoBatchBizActionService());
        return list;
    }

    /**
     * Any exception, such as decryption, JSON, an unknown user or a wrong password, makes this
     * return false; the deploy branch also counts against DEPLOY_COUNTER.
     */
    public static boolean checkUrlValid(String dataCenter, String queryString) {
        try {
            if (queryString.startsWith("deploy.")) {
                checkForDeploy(dataCenter, queryString);
            } else {
                checkUserInfo(dataCenter, queryString);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String checkForDeploy(String dataCenter, String queryString) {
        checkDeployFrequency();
        // The payload is everything after the first '.', e.g. "deploy.ABC" gives "ABC".
        String data = queryString.substring(queryString.indexOf('.') + 1);
        // The cache is cleared so getDeployKey reads the fixed user's current password row, not a
        // cached one.
        cache.clear();
        String key = getDeployKey(dataCenter);
        @SuppressWarnings("unchecked")
        Map<String, Object> m = (Map<String, Object>) Json.toObject(Cipher.decrypt(data, key));
        checkTimestamp(D.l(m.get("t")));
        return D.s(m.get("h"));
    }

    private static void checkDeployFrequency() {
        // The counter is incremented before the check, so failing attempts count too and the call
        // that pushes it past 120 is refused.
        DEPLOY_COUNTER.inc(1);
        if (DEPLOY_COUNTER.get() > 120)
            throw new IscBizException("部署次数太频繁，请稍候再试（每天不超过120次）！");
    }

    /**
     * The counter is static, so the limit is shared by all data centers in this JVM.
     */
    private static final Counter DEPLOY_COUNTER = new Counter(12 * 60 * 1000, 120);

    public static String getDeployKey(String dataCenter) {
        String info[] = getUserInfo("00000000-0000-0000-0000-00000000000013B7DE7F", dataCenter);
        // A one-element result means the fixed user has no stored password, so Cipher.DEFAULT_KEY
        // is used; otherwise the stored password string is the key.
        return (info.length == 1) ? Cipher.DEFAULT_KEY : info[1];
    }

    /**
     * Validates the same credentials as parseURL without building a context and without a
     * timestamp check.
     */
    private static boolean checkUserInfo(String dataCenter, String queryString) throws IllegalAccessException, BOSException, CryptException {
        String key = ACL.getAccessKey(dataCenter);
        String text = Cipher.decrypt(queryString, key);
        @SuppressWarnings("unchecked")
        Map<String, Object> auth = (Map<String, Object>) Json.toObject(text);

        String user = D.s(auth.get("u"));
        String password = D.s(auth.get("p"));

        String info[] = getUserInfo(user, dataCenter);
        // One element means the stored password is null; only a request that also omits "p"
        // passes.
        if (info.length == 1) {
            if (password == null) {
                //只传了用户，未传密码
                return true;
            }
            throw new IscBizException(ERROR_MESSAGE);
        } else {
            return isEncrytPwdEqual(password, info, dataCenter);
        }
    }

    private static String checkLoginInfo(Map<String, Object> auth, String dataCenter) {
        String user = D.s(auth.get("u"));
        String password = D.s(auth.get("p"));

        String info[] = getUserInfo(user, dataCenter);
        if (info.length == 1) {
            if (password == null) {
                return info[0];
            }
            throw new IscBizException(ERROR_MESSAGE);
        }
        if (!isEncrytPwdEqual(password, info, dataCenter)) {
            throw new IscBizException(ERROR_MESSAGE);
        }
        return info[0];
    }

    /**
     * Never returns false: a mismatch throws, naming the masked user id and the hash algorithm in
     * use for that user.
     */
    public static boolean isEncrytPwdEqual(String password, String[] info, String dataCenter) {
        boolean isEqual = checkPwdWithoutException(password, info, dataCenter);
        //账密不正确，提示详细的加密方式
        if (!isEqual) {
            String user = info[0];
            if (user != null) {
                int length = user.length();
                // Masking keeps the first and last third: for a 13-character id, avg is 4 and
                // hidden is 5, so "abcdefghijklm" becomes "abcd******jklm"; for 2 characters avg
                // is 0 and only "******" remains.
                int avg = length / 3;
                int hidden = length - avg * 2;
                String beginStr = user.substring(0, avg);
                String endStr = user.substring(avg + hidden);

                user = beginStr + "******" + endStr;
            }
            throw new IscBizException(new StringBuilder("用户或密码错误，当前用户").append(user)
                    .append("所用加密算法为：")
                    .append(Util.getAlgorithm(dataCenter, info[0]))
                    .toString());
        }
        return true;
    }

    public static boolean checkPwdWithoutException(String password, String[] info, String dataCenter) {
        // Stored hashes are computed over the user fid followed by the plain password. A
        // 24-character stored value, or a user table without a password-type column, is compared
        // as MD5; otherwise SHA-256 is tried first and SM3 second.
        if (info[1].length() != 24 && Util.isUserTableHasPwdType(dataCenter)) {
            String encryptPwdBySha = EncryptUtil.encrypt((info[0] + password), "SHA-256");
            if (encryptPwdBySha.equals(info[1])) {
                return true;
            }
            return checkPwdBySm3(password, info, dataCenter);
        } else {
            String encrypt = EncryptUtil.encrypt((info[0] + password), "MD5");
            return encrypt.equals(info[1]);
        }
    }

    private static boolean checkPwdBySm3(String password, String[] info, String dataCenter) {
        if (encryptPwdBySm3(password, info).equals(info[1])) {
            return true;
        }
        return false;
    }

    /**
     * The SM3 encrypter is looked up by name at run time, and any reflection or invocation failure
     * is rethrown as UNKNOWN_ERROR.
     */
    private static String encryptPwdBySm3(String password, String[] info) {
        try {
            Class<?> encrypterClz = Class.forName("com.kingdee.eas.base.permission.util.strategy.SM3Encrypter");
            Object inst = encrypterClz.newInstance();
            Method method = encrypterClz.getMethod("encrypt", new Class[]{String.class, String.class});
            return (String) method.invoke(inst, new Object[]{info[0], password});
        } catch (Exception e) {
            throw EasSideError.UNKNOWN_ERROR.wrap(e);
        }
    }

    /**
     * @param user       user number or id
     * @param dataCenter data center
     * @return String[0] user id; String[1] user password
     */
    public static String[] getUserInfo(String user, String dataCenter) {
        String value = innerGetUserInfo(user, dataCenter);

        // An empty value means no matching row; the empty value is cached, so later lookups for
        // the same user throw without querying until the cache is cleared.
        if (value.length() == 0) {
            throw new IscBizException("用户(" + user + ")在(" + dataCenter + ")中不存在！");
        }
        // "fid,password" splits into two elements and a bare "fid" into one; callers branch on
        // this length.
        return value.split(",");
    }

    public static String innerGetUserInfo(String user, String dataCenter) {
        String key = user + "," + dataCenter;
        String value = cache.get(key);

        if (value == null) {

            try {
                value = loadUserInfo(dataCenter, user, key);
            } catch (BOSException e) {
                throw DatabaseError.SQL_QUERY_FAILURE.wrap(e);
            }

        }
        return value;
    }

    private static String loadUserInfo(String dataCenter, String user, String key) throws BOSException {
        String value;
        // list user ids and passwords
        String sql = "select fid,fpassword from T_PM_USER where fnumber=? or fid=?";
        // The same value is matched against both fnumber and fid, so callers may pass either.
        List<?> list = SQL.executeQuery(dataCenter, sql, new int[]{Types.VARCHAR, Types.VARCHAR}, new Object[]{user, user});
        if (list.size() == 0) {
            value = "";
        } else if (list.size() > 1) {
            // Duplicate rows throw before anything is cached, so every later call queries again.
            throw new IscBizException("在(" + dataCenter + ")中找到了" + list.size() + "个编码为(" + user + ")的用户,请修复数据或使用别的用户进行登录,保证有且仅有一个该编码用户");
        } else {
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) list.get(0);
            String password = D.s(data.get("fpassword"));
            // A null password caches only the fid, which later gives a one-element array.
            if (password == null) {
                value = (String) data.get("fid");
            } else {
                value = data.get("fid") + "," + password;
            }
        }
        cache.put(key, value);
        return value;
    }

    /**
     * Static and shared by all instances and the static checks; keys are "user,dataCenter".
     */
    private static Map<String, String> cache = Collections.synchronizedMap(new HashMap<String, String>());
    public static final int TOKEN_TIME_OUT = 5 * 60 * 1000;// 5 minutes
    static void clearCache() { cache.clear(); }

    private static void checkTimestamp(Map<String, Object> auth, Map<String, Object> params) {
        if ("get_result".equals(params.get("command"))) return;
        checkTimestamp(D.l(auth.get("t")));
    }

    private static void checkTimestamp(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Freshness is measured against ConnectionProxy's invoke time rather than the local clock
        // at this point.
        long now = ConnectionProxy.getInvokeTime();
        long diff = now - timestamp;
        // E.g. a token 400000 ms older than the invoke time gives diff 400000 > 300000 and throws;
        // exactly 300000 passes, and tokens from the future are judged the same way.
        if (Math.abs(diff) > TOKEN_TIME_OUT) {
            throw new IscBizException("EAS服务器时间为：" + sdf.format(now) + "，苍穹服务器时间为：" + sdf.format(timestamp) + "，" + "两者时间差为： " + (diff) + "毫秒，超过了最大允许误差，请将两者时间调为一致。");
        }
    }

    private static Map<String, Object> parseURL(String URI, String queryString) {
        String dataCenter = URI.substring(URI.lastIndexOf('/') + 1);
        String key = ACL.getAccessKey(dataCenter);
        String text = ACL.decrypt(queryString, key);
        @SuppressWarnings("unchecked")
        Map<String, Object> auth = (Map<String, Object>) Json.toObject(text);
        // The access key is stored in the auth map so parseURL can pass it to the new context.
        auth.put("key", key);
        return auth;
    }

    public static void initEachDC(String dataCenter) {
        EasContext ctx = new EasContext(dataCenter);

        // Tables are created before the jobs and caches that use them are set up.
        try {
            ensureTable(ctx);
            createCleanerJob(dataCenter);
            PushDataJobHandler.init(dataCenter);
            createEventLogCleanerJob(dataCenter);
        } catch (Throwable e) {
            // Failures are logged and not rethrown, so the caller carries on.
            ctx.logger("数据中心（" + dataCenter + "）初始化失败！", e);
        }
    }

    /**
     * Only read and written inside static synchronized methods of this class, which share one
     * lock.
     */
    private final static Map<String, EventLogCleaner> eventLogCleaners = new HashMap<String, EventLogCleaner>();

    private static synchronized void createEventLogCleanerJob(String dataCenter) throws BOSException {
        // A data center gets one event-log cleaner per JVM; the entry is recorded only after
        // submitJob returns, so a failed submit can be retried later.
        if (eventLogCleaners.containsKey(dataCenter)) return;
        EventLogCleaner cleaner = new EventLogCleaner(dataCenter);
        Job job = new Job(null, cleaner, null, false);
        NotifyUtil.submitJob(job);
        eventLogCleaners.put(dataCenter, cleaner);
    }

    private final static Map<String, ResultCleaner> cleaners = new HashMap<String, ResultCleaner>();

    static {
        // Runs once when the class loads, before init or any static check.
        TaskExecutor.INSTANCE.set(new DefaultTaskExecutor());
        IscBizListener listener = new IscBizListener();
        // init queryString cleaner
        initQueryCacheCleaner();
        //监听事件注册
        try {
            // If the service manager can't be created, the listener is not registered; this is
            // logged as a warning and class loading goes on.
            ServiceManagerFactory.getServiceManager().registerService(listener);
            ServiceManagerFactory.getServiceManager().enableService(listener.getName());
            EasContext.getErrLogger().info("kd.isc.connector.eas.e.IscBizListener 事件监听启用成功!");
        } catch (CannotCreateServiceManagerException e) {
            EasContext.getErrLogger().warn("kd.isc.connector.eas.e.IscBizListener 事件监听启用失败!", e);
        }
    }

    private static synchronized void createCleanerJob(String dataCenter) throws BOSException {
        if
                (cleaners.containsKey(dataCenter)) return;
        ResultCleaner cleaner = new ResultCleaner(dataCenter);
        Job job = new Job(null, cleaner, null, false);
        NotifyUtil.submitJob(job);
        cleaners.put(dataCenter, cleaner);
    }

    private static void ensureTable(EasContext ctx) {
        Connection cn = ctx.getConnection();
        try {
            // Tables are created only when missing, while the index and the has-more field helpers
            // run on every init.
            if (!exists(cn, "T_ISCB_TMP_MAIN"))
                SerializableResultManager.createTmpMainTable(cn);
            SerializableResultManager.createIndexOnTmpMain(cn);
            if (!exists(cn, "T_ISCB_TMP_RETURNS"))
                SerializableResultManager.createResultTable(cn, "BLOB(5000000)");
            SerializableResultManager.addHasMoreFieldToReturnTable(cn);
            if (!exists(cn, "T_ISCB_CON_EVT_BND"))
                EventBindingUtil.createEventBindingTable(cn, "CLOB");
            if (!exists(cn, "T_ISCB_CON_EVT_QUE"))
                EventBindingUtil.createEventQueueTable(cn, "CLOB");
            // The event binding cache is loaded only after the binding tables are known to exist.
            EventBindingCache.init(ctx.getDataCenter(), cn);
        } finally {
            // The connection is given back to the context even when creating a table fails.
            ctx.dispose(cn);
        }
    }

    public static boolean exists(Connection cn, String table_name) {
        List<Object> values = new ArrayList<Object>(1);
        values.add(table_name);
        List<Integer> types = new ArrayList<Integer>(1);
        types.add(Types.VARCHAR);
        String sql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME =?";
        int count = D.i(DbUtil.executeScalar(cn, sql, values, types));
        // True only when the scalar query yields exactly 1.
        if (count == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 清理queryString缓存
     */
    private static void initQueryCacheCleaner() {
        try {
            QueryStringCacheCleaner cleaner = new QueryStringCacheCleaner();
            Job job = new Job(null, cleaner, null, false);
            // This job is added to JobManager directly, unlike the per-data-center jobs submitted
            // through NotifyUtil; any failure is only logged.
            JobManager.instance().add(job);
            EasContext.getErrLogger().info("QueryCacheCleaner init success！");
        } catch (Throwable e) {
            EasContext.getErrLogger().warn("QueryCacheCleaner init failed！", e);
        }
    }
}
