/*
 * Runs the "do_biz_action" connector command: it checks write permission on an entity, builds a
 * BOS context, finds any existing record by the judge fields, then runs a list of named actions on
 * that record through an ICoreBase finder, creating a new info when no record matches. Action
 * names map first to fixed finder calls such as submit, save and delete, then by reflection to
 * public finder methods taking a PK, an info, a PK array, or a PK plus an info. After the actions,
 * exec confirms that a newly inserted record exists and syncs attachment associations from
 * "$file_list". The BOS context and judge fields go into thread-scoped storage for the call and
 * are removed in finally. doBatchAction applies one action per record and returns one Response per
 * record, holding the error instead of throwing it.
 */
package kd.isc.connector.eas.e;

import com.kingdee.bos.BOSException;
import com.kingdee.bos.Context;
import com.kingdee.bos.dao.IObjectPK;
import com.kingdee.bos.dao.IObjectValue;
import com.kingdee.bos.dao.ormapping.ObjectUuidPK;
import com.kingdee.bos.service.job.util.DbConnector;
import com.kingdee.bos.util.BOSUuid;
import com.kingdee.bos.util.rpc.ObjectFactory;
import com.kingdee.eas.base.attachment.AttachmentHandleFacadeFactory;
import com.kingdee.eas.base.attachment.IAttachmentHandleFacade;
import com.kingdee.eas.base.attachment.common.AttachmentManagerFactory;
import com.kingdee.eas.base.attachment.common.AttachmentServerManager;
import com.kingdee.eas.common.EASBizException;
import com.kingdee.eas.framework.CoreBaseInfo;
import com.kingdee.eas.framework.CoreBillBaseInfo;
import com.kingdee.eas.framework.ICoreBase;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.isc.connector.eas.EasContext;
import kd.isc.connector.eas.EasSideError;
import kd.isc.connector.eas.EasThreadParamUtil;
import kd.isc.connector.eas.LogUtil;
import kd.isc.connector.eas.Util;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.connector.server.AbstractCommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.except.IscBizException;

public class DoBizAction extends AbstractCommandExecutor {

    /**
     * Returns a map with "id", "type" and "$entry_mapping" built from the Response of
     * callBizAction. Any failure is logged and rethrown as BIZ_ERROR.
     */
    @Override
    protected Object exec(ConnectorContext ctx, Map<String, Object> params) {
        // 数据中心validate
        String entity = D.s(params.get("entity"));
        // The permission check runs before any context is built or data is read, so a denied
        // entity touches nothing.
        if (!ctx.isValid(entity, ConnectorContext.Operation.WRITE))
            throw EasSideError.OUT_OF_PERMISSION.create(new String[] {entity});

        // 准备参数
        String proxy_user = D.s(params.get("proxy_user"));
        Context bos_context = Util.generateBosCtx(ctx, proxy_user);
        Map<String, Object> data = (Map<String, Object>) params.get("data");
        Map<String, List<String>> judgeFields = (Map<String, List<String>>) params.get("judgeFields");
        // The actions list must hold at least one entry. Only the first entry is rewritten when it
        // equals TableAction._SAVE's name, so that invokeAction's lowercase "save" branch matches
        // it.
        List<String> actions = (List<String>) params.get("actions");
        if (actions.get(0).equals(TableAction._SAVE.name()))
            actions.set(0, "save");

        // Data is checked against the judge fields before any thread state is set, so a failure
        // here needs no cleanup.
        Util.checkJudgeFields(data, judgeFields);
        try {
            // 把Context存放到线程上下文中
            EasThreadParamUtil.setThreadCtx(bos_context);
            EasThreadParamUtil.setJudgeFields(judgeFields);
            // 创建实体和查询info
            ICoreBase finder = Util.createFinder(bos_context, entity);
            // The "$" judge fields select the existing record. A null info means no match, and
            // callBizAction then inserts.
            CoreBaseInfo info = Util.retrieveInfoByPk(data, judgeFields.get("$"), finder);
            // This captures whether the record was absent before any action runs, because
            // checkBillHasInsert needs that earlier state.
            boolean needInsert = info == null;

            // 赋值和调用单据操作
            Method m = DoBizAction.class.getMethod("callBizAction", String.class, List.class, ICoreBase.class,
                    Map.class, CoreBaseInfo.class);
            // callBizAction runs through ObjectFactory.invokeRequired with a reflected Method
            // rather than a direct call. The data center id from getAIS() is passed as its first
            // argument.
            Response res = (Response) ObjectFactory.invokeRequired(this, m,
                    new Object[] {bos_context.getAIS(), actions, finder, data, info});
            // boid is null when a delete found no record (a NOP response), and the existence check
            // and attachment handling then do nothing for it.
            String boid = res.getId();
            // 检测插入是否成功
            checkBillHasInsert(finder, boid, needInsert);
            // 处理附件
            handleAttachment(bos_context, data, boid);

            Map<String, Object> result = new HashMap<String, Object>();
            result.put("id", boid);
            result.put("type", res.getType().name());
            result.put("$entry_mapping", res.getEntryMappings());

            return result;
        } catch (Exception e) {
            // 日志记录失败的详细信息
            String err = "调用实体" + entity + "操作失败，失败原因：";
            EasContext.getErrLogger().error(err, e);
            // The cause is unpacked by Util.unpackageEx before wrapping, so the error reports the
            // inner exception rather than a reflection wrapper.
            throw EasSideError.BIZ_ERROR.wrap(Util.unpackageEx(e));
        } finally {
            // 移除Context变量
            EasThreadParamUtil.removeThreadCtx();
            EasThreadParamUtil.removeJudgeFields();
        }
    }

    /**
     * 处理附件
     */
    public void handleAttachment(Context bos_context, Map<String, Object> data, String boid) throws BOSException {
        // Attachments are synced only when "$file_list" is present and is not a Map;
        // getTarAttachIds then reads it as a list of maps.
        Object fileList = data.get("$file_list");
        if (null != fileList && !(fileList instanceof Map)) {
            Set<String> oldAttachSet = getAllAttachIdsByBoid(bos_context, boid);

            List<String> tarAttachIds = getTarAttachIds(data);
            List<String> needBindAttachIds = new ArrayList<>();
            // 判断旧附件和新附件集合中是否有相同部分,过滤出需要绑定的附件
            if (oldAttachSet.size() != 0) {
                // Ids already bound stay bound and are dropped from oldAttachSet, and new ids are
                // queued for binding. For example, old {a,b} with target [b,c] binds [c] and later
                // unbinds [a].
                for (String attachId : tarAttachIds) {
                    // 相同的部分不进行删除操作
                    if (oldAttachSet.contains(attachId))
                        oldAttachSet.remove(attachId);
                    else
                        needBindAttachIds.add(attachId);
                }
            } else {
                // When the record has no attachments yet, every target id is bound.
                needBindAttachIds = tarAttachIds;
            }
            // Binding runs before unbinding. addAttachAssociation returns at once for a null boid
            // or an empty list.
            addAttachAssociation(bos_context, boid, needBindAttachIds);
            // Whatever is left in oldAttachSet was not in the target list, so its associations are
            // removed.
            if (oldAttachSet.size() > 0) {
                deleteAttachAssociation(bos_context, boid, new ArrayList<String>(oldAttachSet));
            }
        }
    }

    /**
     * Any failure from the attachment facade is wrapped as BIZ_ERROR.
     */
    private void deleteAttachAssociation(Context bos_context, String boid, List<String> oldAttachSet) {
        try {
            IAttachmentHandleFacade facade = AttachmentHandleFacadeFactory.getLocalInstance(bos_context);
            facade.deleteAttachment(boid, oldAttachSet);
        } catch (Exception e) {
            throw EasSideError.BIZ_ERROR.wrap(e);
        }
    }

    /**
     * Returns a mutable set that is empty when the server manager returns null. handleAttachment
     * removes matched ids from it.
     */
    public Set<String> getAllAttachIdsByBoid(Context bos_context, String boid) throws BOSException {
        AttachmentServerManager serverManager = AttachmentManagerFactory.getServerManager(bos_context);
        Set<String> oldAttachSet = new HashSet<>();
        String[] oldAttachIds = serverManager.getAttachmentIDsByBoID(boid);
        if (null != oldAttachIds) {
            for (String id : oldAttachIds) {
                oldAttachSet.add(id);
            }
            return oldAttachSet;
        }
        return oldAttachSet;
    }

    /**
     * Items whose "attachId" converts to null are skipped, so the result can be shorter than
     * "$file_list".
     */
    public List<String> getTarAttachIds(Map<String, Object> data) {
        List<Map<String, Object>> fileList = (List<Map<String, Object>>) data.get("$file_list");
        List<String> attachIds = new ArrayList<>();
        for (Map<String, Object> item : fileList) {
            String attachid = D.s(item.get("attachId"));
            if (attachid != null) {
                attachIds.add(attachid);
            }
        }
        return attachIds;
    }

    /**
     * Re-points existing T_BAS_BOATTCHASSO rows for the given attachment ids to this record, using
     * one UPDATE statement; only rows already present for those ids change. For two ids the SQL
     * ends "in (?,?)" with values [boid, boid type, id1, id2], all VARCHAR.
     */
    private void addAttachAssociation(Context bos_context, String boid, List<String> attachIds) {
        if (boid == null || attachIds.size() == 0)
            return;
        List<Object> values = new ArrayList<Object>();
        List<Integer> types = new ArrayList<Integer>();
        types.add(Types.VARCHAR);
        values.add(boid);
        types.add(Types.VARCHAR);
        // boid is parsed as a BOSUuid, and the type it carries is stored as the associated
        // business object type.
        values.add(BOSUuid.read(boid).getType().toString());

        StringBuilder sb = new StringBuilder(
                "update T_BAS_BOATTCHASSO set FBoID = ?, FASSOBUSOBJTYPE = ? where FATTACHMENTID in (");
        // Each id adds one placeholder and one value and type, keeping the three lists aligned in
        // order.
        for (int i = 0; i < attachIds.size(); i++) {
            if (i > 0)
                sb.append(",");
            sb.append("?");
            types.add(Types.VARCHAR);
            values.add(attachIds.get(i));
        }
        sb.append(")");

        // The connection is closed in finally, whether or not the update throws.
        Connection connection = getConnection(bos_context);
        try {
            DbUtil.executeUpdate(connection, sb.toString(), values, types);
        } finally {
            DbUtil.close(connection, false);
        }
    }

    /**
     * A BOSException is turned into CONNECTION_FAILURE carrying the data center id.
     */
    private Connection getConnection(Context bos_context) {
        try {
            return DbConnector.getConnection(bos_context);
        } catch (BOSException e) {
            throw DatabaseError.CONNECTION_FAILURE.create(e, new String[] {bos_context.getAIS()});
        }
    }

    /**
     * Only the first action is checked for "delete"; a delete returns at once and any later
     * actions are not run. Otherwise a null info means insert and a non-null info means update,
     * and every exception is wrapped as BIZ_ERROR.
     */
    public Response callBizAction(String dataCenter, List<String> actions, ICoreBase finder,
            Map<String, Object> data, CoreBaseInfo info) {
        try {

            String firstAction = actions.get(0);
            if ("delete".equals(firstAction))
                return deleteInfo(finder, info);

            boolean addNew = info == null;
            if (addNew) {
                return insertInfo(dataCenter, data, finder, actions);
            } else {
                return updateInfo(dataCenter, data, finder, actions, info);
            }
        } catch (Exception e) {
            throw EasSideError.BIZ_ERROR.wrap(e);
        }
    }

    /**
     * setValues with addNew false fills the existing info and collects the entry objects it
     * touches. The actions run next, and the response is UPDATE with the entry ids.
     */
    private Response updateInfo(String dataCenter, Map<String, Object> data, ICoreBase finder,
            List<String> actions, CoreBaseInfo info) throws EASBizException, BOSException,
            InvocationTargetException, IllegalAccessException {
        Map<String, IObjectValue> entries = new HashMap<String, IObjectValue>();
        boolean addNew = false;
        Util.setValues(dataCenter, info, data, addNew, entries);

        invokeActions(finder, actions, info);
        return new Response(D.s(info.getId()), SaveDataType.UPDATE, toEntryMapping(entries));
    }

    /**
     * A fresh info from the finder is filled and then passed through the actions. Its id is read
     * only after the actions have run.
     */
    private Response insertInfo(String dataCenter, Map<String, Object> data, ICoreBase finder,
            List<String> actions) throws EASBizException, BOSException, InvocationTargetException,
            IllegalAccessException {
        CoreBaseInfo info = Util.newInstance(finder);
        Map<String, IObjectValue> entries = new HashMap<String, IObjectValue>();
        boolean addNew = true;
        Util.setValues(dataCenter, info, data, addNew, entries);

        invokeActions(finder, actions, info);
        return new Response(D.s(info.getId()), SaveDataType.INSERT, toEntryMapping(entries));
    }

    /**
     * The check only applies to inserts with a non-null id. The not-found exception is thrown
     * inside the try, so the catch logs it and rethrows it as the cause of a new IscBizException
     * with the generic message.
     */
    private void checkBillHasInsert(ICoreBase finder, String boid, boolean needInsert) {
        if (needInsert && boid != null) {
            try {
                boolean exists = finder.exists(new ObjectUuidPK(boid));
                if (!exists) {
                    throw new IscBizException(
                            "请检查业务操作代码是否吃掉了异常并发生了数据库事务回滚，集成在调用目标操作过程没有发生异常，但数据库中id记录不存在：" + boid);
                }
            } catch (Exception e) {
                String errMsg = "检查id[" + boid + "]是否存在时发生异常";
                EasContext.getErrLogger().error(errMsg, e);
                throw new IscBizException(errMsg, e);
            }
        }
    }

    /**
     * Returns null when no entries were collected. Otherwise each key maps to the "id" string of
     * its entry object.
     */
    private Map<String, String> toEntryMapping(Map<String, IObjectValue> entries) {
        if (entries.size() == 0)
            return null;
        Map<String, String> mapping = new HashMap<String, String>();
        for (Map.Entry<String, IObjectValue> e : entries.entrySet()) {
            mapping.put(e.getKey(), e.getValue().getString("id"));
        }
        return mapping;
    }

    private void invokeActions(ICoreBase finder, List<String> actions, CoreBaseInfo info)
            throws BOSException, EASBizException, InvocationTargetException, IllegalAccessException {
        // Actions run in list order on the same info. The index in the debug logs starts at zero.
        for (int i = 0; i < actions.size(); i++) {
            String action = actions.get(i);
            LogUtil.debugLog("开始调用数据中心["
                    + finder.getContext().getAIS() + "]," + "实体["
                    + finder + "]目标操作的第" + i + "个操作" + action + ",id:"
                    + info.getId());
            invokeAction(finder, info, action);
            LogUtil.debugLog("结束调用数据中心["
                    + finder.getContext().getAIS() + "]," + "实体["
                    + finder + "]目标操作的第" + i + "个操作" + action + ",id:"
                    + info.getId());
        }
    }

    /**
     * The reflection fallback tries signatures in this order: (IObjectPK), then (CoreBaseInfo,
     * CoreBillBaseInfo or IObjectValue), then (IObjectPK[]), then (IObjectPK with CoreBaseInfo,
     * CoreBillBaseInfo or IObjectValue). If none matches, UnsupportedOperationException is thrown
     * with the action name.
     */
    private void handleExtendMethod(ICoreBase finder, CoreBaseInfo info, String action)
            throws IllegalAccessException, InvocationTargetException {
        Method method = findMethodByIObjectPK(finder, action);
        if (isMethodValid(method)) {
            method.invoke(finder, new ObjectUuidPK(info.getId()));
        } else {
            invokeExtendAction(finder, info, action);
        }

    }

    private void invokeExtendAction(ICoreBase finder, CoreBaseInfo info, String action)
            throws IllegalAccessException, InvocationTargetException {
        Method method = findMethodByCoreBaseInfo(finder, action);
        if (isMethodValid(method)) {
            method.invoke(finder, info);
        } else {
            invokeIObjectMethod(finder, info, action);
        }
    }

    private void invokeIObjectMethod(ICoreBase finder, CoreBaseInfo info, String action)
            throws IllegalAccessException, InvocationTargetException {
        Method method = findMethodByIObjectPKArr(finder, action);
        if (isMethodValid(method)) {
            IObjectPK[] args = {new ObjectUuidPK(info.getId())};
            // The PK array is wrapped in an Object[] so that invoke passes it as one argument
            // instead of spreading its elements as separate arguments.
            method.invoke(finder, new Object[] {args});
        } else {
            invokeIObjectMethodPKAndInfo(finder, info, action);
        }
    }

    private void invokeIObjectMethodPKAndInfo(ICoreBase finder, CoreBaseInfo info, String action)
            throws IllegalAccessException, InvocationTargetException {
        Method method = findMethodByIObjectPKAndInfo(finder, action);
        if (isMethodValid(method)) {
            method.invoke(finder, new ObjectUuidPK(info.getId()), info);
        } else {
            throw new UnsupportedOperationException(action);
        }

    }

    /**
     * True exactly when a method was found.
     */
    private boolean isMethodValid(Method method) {
        if (method != null) {
            return true;
        }
        return false;
    }

    /**
     * getMethod searches only public methods of the finder's runtime class with exactly these
     * parameter types. Null is returned when none matches.
     */
    private Method findMethodByIObjectPKArr(ICoreBase finder, String action) {
        Method m;
        try {
            m = finder.getClass().getMethod(action, IObjectPK[].class);
        } catch (NoSuchMethodException ignore) {
            m = null;
        }
        return m;
    }

    private Method findMethodByIObjectPK(ICoreBase finder, String action) {
        Method m;
        try {
            m = finder.getClass().getMethod(action, IObjectPK.class);
        } catch (NoSuchMethodException ignore) {
            m = null;
        }
        return m;
    }

    /**
     * The second parameter is tried as CoreBaseInfo, then CoreBillBaseInfo, then IObjectValue, and
     * the first match wins.
     */
    private Method findMethodByIObjectPKAndInfo(ICoreBase finder, String action) {
        Method m;
        try {
            m = finder.getClass().getMethod(action, IObjectPK.class, CoreBaseInfo.class);
        } catch (NoSuchMethodException ignore) {
            try {
                m = finder.getClass().getMethod(action, IObjectPK.class, CoreBillBaseInfo.class);
            } catch (NoSuchMethodException ignore2) {
                m = findExtMethodByPkAndObjectValue(finder, action);
            }
        }
        return m;
    }

    /**
     * Same order as the PK-and-info lookup, but for methods taking the info alone.
     */
    private Method findMethodByCoreBaseInfo(ICoreBase finder, String action) {
        Method m;
        try {
            m = finder.getClass().getMethod(action, CoreBaseInfo.class);
        } catch (NoSuchMethodException ignore) {
            try {
                m = finder.getClass().getMethod(action, CoreBillBaseInfo.class);
            } catch (NoSuchMethodException ignore2) {
                m = findExtMethodByObjectValue(finder, action);
            }
        }
        return m;
    }

    /**
     * A missing record is not an error: the result is NOP with a null id. Otherwise the record is
     * deleted by its id.
     */
    private Response deleteInfo(ICoreBase finder, CoreBaseInfo info) throws EASBizException,
            BOSException {
        // 删除单据
        if (info == null) { // 没有根据$查出来东西来，删除失败，直接不管
            return new Response(null, SaveDataType.NOP, null);
        }
        finder.delete(new ObjectUuidPK(info.getId()));
        return new Response(D.s(info.getId()), SaveDataType.DELETE, null);
    }

    private Method findExtMethodByPkAndObjectValue(ICoreBase finder, String action) {
        Method m;
        try {
            m = finder.getClass().getMethod(action, IObjectPK.class, IObjectValue.class);
        } catch (NoSuchMethodException ignore) {
            m = null;
        }
        return m;
    }

    private Method findExtMethodByObjectValue(ICoreBase finder, String action) {
        Method m;
        try {
            m = finder.getClass().getMethod(action, IObjectValue.class);
        } catch (NoSuchMethodException ignore) {
            m = null;
        }
        return m;
    }

    /**
     * Names are compared case-sensitively. "uncancel" calls cancelCancel, and any name not listed
     * here goes to the reflection chain.
     */
    private void invokeAction(ICoreBase finder, CoreBaseInfo info, String action)
            throws BOSException, EASBizException, IllegalAccessException,
            InvocationTargetException {
        if ("submit".equals(action)) {
            finder.submit(info);
        } else if ("update".equals(action)) {
            finder.update(new ObjectUuidPK(info.getId()), info);
        } else if ("cancel".equals(action)) {
            finder.cancel(new ObjectUuidPK(info.getId()), info);
        } else if ("uncancel".equals(action)) {
            finder.cancelCancel(new ObjectUuidPK(info.getId()), info);
        } else if ("revise".equals(action)) {
            finder.revise(new ObjectUuidPK(info.getId()), info);
        } else if ("addnew".equals(action)) {
            finder.addnew(info);
        } else if ("save".equals(action)) {
            finder.save(info);
        } else if ("delete".equals(action)) {
            finder.delete(new ObjectUuidPK(info.getId()));
        } else {
            handleExtendMethod(finder, info, action);
        }
    }

    /**
     * One finder serves the whole batch, the same action applies to each record, and the responses
     * keep the input order.
     */
    public List<Response> doBatchAction(final Context bos_context, String entity,
            List<Map<String, Object>> batch, Map<String, List<String>> judgeFields, String action) {

        ICoreBase finder = Util.createFinder(bos_context, entity);
        List<Response> responses = new ArrayList<Response>();
        for (Map<String, Object> data : batch) {

            Response resp = invokeAction(bos_context, judgeFields, action, finder, data);
            responses.add(resp);
        }

        return responses;
    }

    /**
     * Any Throwable, including one from the lookup or from setValues, becomes an error Response
     * with a null id, so one bad record does not stop the batch.
     */
    private Response invokeAction(Context bos_context, Map<String, List<String>> judgeFields,
            String action, ICoreBase finder, Map<String, Object> data) {
        try {

            CoreBaseInfo info = Util.retrieveInfoByPk(data, judgeFields.get("$"), finder);
            if ("delete".equals(action)) {
                return deleteInfo(finder, info);
            }

            boolean addNew = info == null;
            if (addNew) {
                // Only the insert path needs a new instance; both branches then share the save
                // path and differ in the addNew flag.
                info = Util.newInstance(finder);
                return saveInfoAndBindAttachment(bos_context, data, finder, action, info, addNew);
            } else {
                return saveInfoAndBindAttachment(bos_context, data, finder, action, info, addNew);
            }

        } catch (Throwable e) {
            return new Response(null, e);
        }
    }

    /**
     * setValues runs outside the try, so its failures reach the caller and are reported without an
     * id. Failures during the action or attachment sync report the info's current id.
     */
    private Response saveInfoAndBindAttachment(Context bosContext, Map<String, Object> data,
            ICoreBase finder, String action, CoreBaseInfo info, boolean addNew) {
        Map<String, IObjectValue> entries = new HashMap<String, IObjectValue>();
        Util.setValues(bosContext.getAIS(), info, data, addNew, entries);

        // 调用单据操作
        try {
            invokeAction(finder, info, action);
            String boid = D.s(info.getId());
            // 处理附件
            handleAttachment(finder.getContext(), data, boid);
            SaveDataType type = addNew ? SaveDataType.INSERT : SaveDataType.UPDATE;
            return new Response(boid, type, toEntryMapping(entries));
        } catch (Throwable e) {
            return new Response(D.s(info.getId()), e);
        }
    }

    /**
     * The command key that routes requests to this executor.
     */
    @Override
    public String getCommand() {
        return "do_biz_action";
    }

}
