/*
 * Applies one integration data request to an EAS business entity. exec unpacks the request and
 * invokes doAction through reflection. doAction opens a connection and picks a path from the first
 * action: "bostype.delete" deletes the matching entity through its business interface, while
 * anything else writes the main and entry tables through TableUtil and then runs the
 * "bostype.operation" actions against the saved record. exec turns the resulting Response into a
 * map of id, type name and entry mappings, and every failure comes back as EasSideError.BIZ_ERROR.
 */
package kd.isc.connector.eas.e;

import com.kingdee.bos.BOSException;
import com.kingdee.bos.BOSObjectFactory;
import com.kingdee.bos.Context;
import com.kingdee.bos.dao.IObjectPK;
import com.kingdee.bos.dao.ormapping.ObjectUuidPK;
import com.kingdee.bos.metadata.entity.FilterInfo;
import com.kingdee.bos.metadata.entity.FilterItemInfo;
import com.kingdee.bos.service.job.util.DbConnector;
import com.kingdee.bos.util.BOSObjectType;
import com.kingdee.bos.util.rpc.ObjectFactory;
import com.kingdee.eas.common.EASBizException;
import com.kingdee.eas.framework.CoreBaseInfo;
import com.kingdee.eas.framework.ICoreBase;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.connector.eas.EasSideError;
import kd.isc.connector.eas.Util;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.connector.server.AbstractCommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;

public class DoDataAction extends AbstractCommandExecutor{

	
	@Override
	protected Object exec(ConnectorContext ctx, Map<String, Object> params) {
		try {
			Context bos_context = Util.generateBosCtx(ctx, null);
			String mainTable = D.s(params.get("mainTable"));
			Map<String, Map<String, String>> entryTables = (Map<String, Map<String, String>>) params.get("entryTables");
			Map<String, Object> data = (Map<String, Object>) params.get("data");
			Map<String, List<String>> judgeFields = (Map<String, List<String>>) params.get("judgeFields");
			List<String> actions = (List<String>) params.get("actions");
			// doAction is found by its exact parameter list and run through
			// ObjectFactory.invokeRequired, so it must stay public with these six parameter types,
			// or getMethod throws NoSuchMethodException.
			Method method = DoDataAction.class.getMethod("doAction", Context.class, Map.class, String.class,
					Map.class, Map.class, List.class);

			Response res = (Response) ObjectFactory.invokeRequired(this, method,
					new Object[] { bos_context, data, mainTable, entryTables, judgeFields, actions});
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("id", res.getId());
			result.put("type", res.getType().name());
			result.put("$entry_mapping", res.getEntryMappings());
			return result;
		} catch (Exception e) {
			throw EasSideError.BIZ_ERROR.wrap(e);
		}
	}


	/**
	 * actions must be non-empty because its first element picks the path; an empty list fails in
	 * get(0) and the error is wrapped as BIZ_ERROR.
	 */
	public Response doAction(Context ctx, Map<String, Object> data, String mainTableName,
	        Map<String, Map<String, String>> entryTableNames, Map<String, List<String>> judgeFields,
	        List<String> actions) {
		Connection cn = null;
		try {
			cn = DbConnector.getConnection(ctx);
			Table mainTable = GetTableInfo.getTable(cn, mainTableName);
			String first = actions.get(0);
			if (first.endsWith(".delete")) { // BOSTYPE.delete 为后台实体删除操作
				return executeDeleteOperation(ctx, data, cn, mainTable, first, judgeFields);
			}
			
			Response res = executeTableAction(cn, data, mainTable, entryTableNames, judgeFields, actions);
			// DELETE and NOP leave no saved record to operate on, so business operations run only
			// for other result types.
			if(res.getType() == SaveDataType.DELETE || res.getType() == SaveDataType.NOP){
				return res;
			}
			executeBizOperation(ctx, res, actions);
			return res;
		} catch (Exception e) {
			throw EasSideError.BIZ_ERROR.wrap(e);
		} finally {
			DbUtil.close(cn, false);
		}
	}


	
	
	// 确保传进来的对象是最新的对象
	//不包含保存操作的其它操作
	private void executeBizOperation(Context ctx, Response res, List<String> actions) throws BOSException, EASBizException {
		String id = res.getId();
		CoreBaseInfo info = null;
		ICoreBase finder = null;
		// Each action with a dot after its first character is split at the first dot into bostype
		// and operation, and actions with no dot are skipped. The entity is loaded by the saved id
		// only when its bostype differs from the one already loaded, so for ["X.submit",
		// "X.cancel"] X is fetched once and cancel gets the same in-memory object. The first
		// action runs here too: for ["X.submit"] the table step saves, then submit is called.
		for(String action : actions){
			int i = action.indexOf('.');
			if(i > 0){//找到后台操作
				String bostype = action.substring(0, i);
				if(info == null || !info.getBOSType().toString().equals(bostype)){//是新的后台实体，
					finder = (ICoreBase)BOSObjectFactory.createBOSObject(ctx, BOSObjectType.create(bostype));
					info = finder.getValue(new ObjectUuidPK(id));
				}
				String operation = action.substring(i + 1);
					invokeOperation(res, info, finder, action, operation);
			}
		}
	}

	
	/**
	 * Only submit, update, cancel, uncancel and revise are performed. addnew, save and delete are
	 * refused with an IscBizException that names the earlier result type. Any other operation
	 * raises UnsupportedOperationException carrying the full action string.
	 */
	private void invokeOperation(Response res, CoreBaseInfo info, ICoreBase finder, String action, String operation)
	        throws BOSException, EASBizException {
		if ("submit".equals(operation)) {
			finder.submit(info);
		} else if ("update".equals(operation)) {
			finder.update(new ObjectUuidPK(info.getId()), info);
		} else if ("cancel".equals(operation)) {
			finder.cancel(new ObjectUuidPK(info.getId()), info);
		} else if ("uncancel".equals(operation)) {
			finder.cancelCancel(new ObjectUuidPK(info.getId()), info);
		} else if ("revise".equals(operation)) {
			finder.revise(new ObjectUuidPK(info.getId()), info);
		} else if ("addnew".equals(operation)) {
			throw new IscBizException(res.getType()+"操作后面不应该再操作addnew，请调整方案");
		} else if ("save".equals(operation)) {
			throw new IscBizException(res.getType()+"操作后面不应该再操作save，请调整方案");
		} else if ("delete".equals(operation)) {
			throw new IscBizException(res.getType()+"操作后面不应该再操作delete，请调整方案");
		} else {
			throw new UnsupportedOperationException(action);
		}
	}


	private Response executeTableAction(Connection cn, Map<String, Object> data, Table mainTable,
	        Map<String, Map<String, String>> entryTableNames, Map<String, List<String>> judgeFields, List<String> actions) {
		Map<String, Pair<Table, String>> entryTables = getEntryTables(entryTableNames, cn);
		return TableUtil.doAction(cn, data, mainTable, entryTables, judgeFields, TableAction.valueOf(getTableAction(actions)));
	}

	private Response executeDeleteOperation(Context ctx, Map<String, Object> data, Connection cn, Table mainTable,
	        String firstAction, Map<String, List<String>> judgeFields ) throws BOSException, EASBizException {
		// The existing row is located by the judge fields stored under the key "$"; no match is
		// reported as NOP with a null id.
		Object id = TableUtil.queryPrimaryKey(data, mainTable, null, judgeFields.get("$"), cn);
		if(id == null){
			return new Response(null, SaveDataType.NOP, null);
		}
		int i = firstAction.indexOf('.');
		String bostype = firstAction.substring(0, i);
		ICoreBase finder = (ICoreBase)BOSObjectFactory.createBOSObject(ctx, BOSObjectType.create(bostype));
		FilterInfo filter = new FilterInfo();
		// The delete is filtered on the id found above. The first returned primary key becomes the
		// response id, and a null or empty result is again NOP.
		filter.getFilterItems().add(new FilterItemInfo("id", D.s(id)));
		IObjectPK[] deletedPks = finder.delete(filter);
		if(deletedPks == null || deletedPks.length == 0){
			return new Response(null, SaveDataType.NOP, null);
		}
		return new Response(D.s(deletedPks[0]), SaveDataType.DELETE, null);
	}


	/**
	 * A first action containing a dot is a business operation, so the table step uses _SAVE.
	 * Otherwise the first action must itself be a TableAction constant name, since valueOf throws
	 * IllegalArgumentException for any other string.
	 */
	private String getTableAction(List<String> actions) {
		String first = actions.get(0);
		if(first.indexOf('.') >= 0){
			return TableAction._SAVE.name();
		}
		return first;
	}


	/**
	 * Each value must hold a "table" name and a "master" field. The caller's keys are kept, each
	 * paired with the loaded table metadata and that field, so an empty input gives an empty map.
	 */
	private Map<String, Pair<Table, String>> getEntryTables(Map<String, Map<String, String>> entryTableNames, Connection cn) {
		Map<String, Pair<Table, String>> entryTables = new HashMap<String, Pair<Table, String>>();
		for(Map.Entry<String, Map<String, String>> e : entryTableNames.entrySet()){
			Map<String, String> item = e.getValue();
			Table table = GetTableInfo.getTable(cn, item.get("table"));
			String masterField = item.get("master");
			entryTables.put(e.getKey(), new Pair<Table, String>(table, masterField));
		}
		return entryTables;
	}

	public String getCommand() {
		return "do_data_action";
	}

}
