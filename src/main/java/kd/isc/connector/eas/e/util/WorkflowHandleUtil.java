/*
 * Looks up the workflow process instances attached to business objects and reports each one's
 * state, times, title and definition. Callers pull a non-empty id array out of a request map with
 * getIds, then pass it to getWorkFlowStateById. That method builds one query joining process
 * instances to their references, binds one VARCHAR parameter per id, and turns each row into a map
 * whose state code handleEnum folds into a coarse state name. The connection comes from the
 * connector context and is handed back once reading ends.
 */
package kd.isc.connector.eas.e.util;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

public class WorkflowHandleUtil {
	/**
	 * Dotted state codes compared against the FSTATE column; handleEnum groups a parent code with
	 * its children, e.g. both "closed" and "closed.completed" become Completed.
	 */
	private static final String NOT_RUNNING = "open.not_running";
	private static final String NOT_STARTED = "open.not_running.not_started";
	private static final String RUNNING = "open.running";
	private static final String OPEN = "open";
	private static final String ROLLBACKED = "open.running.rollbacked";
	private static final String BLOCKED = "open.not_running.blocked";
	private static final String CLOSED = "closed";
	private static final String COMPLETED = "closed.completed";
	private static final String TERMINATED = "closed.terminated";
	private static final String ABORTED = "closed.aborted";
	private static final String SUSPENDED = "open.not_running.suspended";
	
	/**
	 * Returns the List<String> stored under key as an array. A missing or empty list throws
	 * IscBizException, with emptyMessage as the message.
	 */
	public static final String[] getIds(Map<String,Object> params,String key,String emptyMessage) {
		// The cast is unchecked: a value that is not a List fails here with ClassCastException,
		// and a non-String element fails in toArray with ArrayStoreException.
		List<String> idList = (List<String>) params.get(key);
		if(idList != null && idList.size() > 0) {
			String[] ids = new String[idList.size()];
			idList.toArray(ids);
			return ids;
		} else {
			throw new IscBizException(emptyMessage);
		}
	}
	
	/**
	 * Maps a state code to one of five names. An empty code gives null, and a code outside the
	 * eleven constants throws IscBizException, so one unknown row aborts a whole
	 * getWorkFlowStateById call.
	 */
	public static final String handleEnum(String state) {
		if(state.isEmpty()) {
			return null;
		}
		String workflowState = null;
		if(NOT_RUNNING.equals(state)||NOT_STARTED.equals(state)) {
			workflowState = "Created";
		} else if(RUNNING.equals(state)||OPEN.equals(state)||ROLLBACKED.equals(state)) {
			workflowState = "Running";
		} else if(BLOCKED.equals(state)||SUSPENDED.equals(state)) {
			workflowState = "Suspended";
		} else if(CLOSED.equals(state)||COMPLETED.equals(state)) {
			workflowState = "Completed";
		} else if(TERMINATED.equals(state)||ABORTED.equals(state)
				) {
			workflowState = "Termimated";
		} else {
			throw new IscBizException("不支持的流程状态为：" + state);
		}
		
		return workflowState;
	}
	
	/**
	 * Runs a single query for all ids and returns one map per matching row, newest instance first.
	 * field names the reference column the ids are matched against and must be a bare identifier;
	 * ids must hold at least one id.
	 */
	public static final List<Map<String ,Object >> getWorkFlowStateById(ConnectorContext ctx,String field,String []ids) throws Exception{
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT DISTINCT P.FPROCINSTID,P.FCREATEDTIME,P.FCOMLETETIME,P.FSTATE, ")
		.append("P.FPROCINSTTOPIC_L1,P.FPROCDEFID,R.FREFID ")
		.append("FROM T_WFR_PROCINST P  INNER JOIN T_WFR_ProcInstRef R ")
		.append("ON P.FPROCINSTID = R.FPROCINSTID  ")
		.append(generateWhereSql(field,ids.length))
		.append("ORDER BY P.FCREATEDTIME DESC");
		List<Object> values = new ArrayList<>(); 
		List<Integer> types = new ArrayList<>();
		// values and types stay parallel, one entry per placeholder, in the same order as ids.
		createValuesAndTypes(ids,values,types);
		List<Map<String ,Object >>wfStateList = new ArrayList<>();
		ObjectReader<DataRow> reader = null;
		Connection cn = null;
		try {
			cn = ctx.getConnection();
			reader = DbUtil.executeQuery(cn, sql.toString(), values,types);
			// read returns null at the end of the result, which ends the loop.
			for (DataRow row = reader.read(); row != null; row = reader.read()) {
				Map<String ,Object >map = new HashMap<>();
				map.put("state", handleEnum(D.s(row.get("fstate"))));
				map.put("startedTime", D.s(row.get("fcreatedtime")));
				map.put("endTime", D.s(row.get("fcomletetime")));
				map.put("procInstId", D.s(row.get("fprocinstid")));
				map.put("procInstTitle", D.s(row.get("fprocinsttopic_l1")));
				map.put("procDefId", D.s(row.get("fprocdefid")));
				// billObjId carries the reference's FREFID, so each instance can be matched back
				// to the id it was found by.
				map.put("billObjId", D.s(row.get("frefid")));
				wfStateList.add(map);
			}
		} finally {
			// Runs even when reading or handleEnum throws, closing the reader before the
			// connection is returned to the context.
			DbUtil.close(reader);
			ctx.dispose(cn);
		}
		return wfStateList;
	}
	
	private static String generateWhereSql(String field,int num) {
		// the column name is concatenated into the SQL, so only plain identifiers are accepted
		if (field != null && !field.matches("\\w+")) {
			throw new IscBizException("非法的字段名：" + field);
		}
		// Only references with FTYPE 1 are matched.
		StringBuilder where = new StringBuilder("WHERE R.FTYPE = 1 "
				+ "and ");
		where.append("R.").append(field);
		where.append(" in(?");
		// One placeholder is written up front and num-1 more here, e.g. num 3 gives in(?,?,?); num
		// must be at least 1 to match the bound values.
		for (int i = 0; i < num-1; i++) {
			where.append(",?");
		}
		where.append(")");
		return where.toString();
	}
	
	/**
	 * Every id is bound as VARCHAR, whatever the column type.
	 */
	private static final void createValuesAndTypes(String[]ids, List<Object> values,List<Integer> types){
		for (int i = 0; i < ids.length; i++) {
			values.add(ids[i]);
			types.add(Types.VARCHAR);
		}
	}

	
}
