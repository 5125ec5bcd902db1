/*
 * Service adapter that intercepts entity and facade operations and records the affected records
 * for bound integration events. execute filters the call, resolves the entity's full name and the
 * invoked method name from metadata, caching both in two static maps, and checks the execution
 * phase. invokeTrigger then looks up the bindings for the data center, entity and event, and turns
 * the operation argument into a list of ids. For each binding it loads the required fields of
 * every record, serialises them to JSON and saves them through EventBindingUtil. After each
 * binding's rows are written, PushDataJobHandler is told that data arrived.
 */
package kd.isc.connector.eas.e;

import com.kingdee.bos.BOSException;
import com.kingdee.bos.BOSObjectFactory;
import com.kingdee.bos.Context;
import com.kingdee.bos.dao.IObjectCollection;
import com.kingdee.bos.dao.IObjectValue;
import com.kingdee.bos.dao.ormapping.ObjectUuidPK;
import com.kingdee.bos.metadata.IMetaDataLoader;
import com.kingdee.bos.metadata.IMetaDataPK;
import com.kingdee.bos.metadata.MetaDataLoaderFactory;
import com.kingdee.bos.metadata.MetaDataPK;
import com.kingdee.bos.metadata.MetaDataTypeList;
import com.kingdee.bos.metadata.bo.BusinessObjectInfo;
import com.kingdee.bos.metadata.bo.MethodCollection;
import com.kingdee.bos.metadata.bo.MethodInfo;
import com.kingdee.bos.metadata.entity.SelectorItemCollection;
import com.kingdee.bos.service.AbstractServiceAdapter;
import com.kingdee.bos.service.IServiceContext;
import com.kingdee.bos.service.job.util.DbConnector;
import com.kingdee.bos.util.BOSObjectType;
import com.kingdee.bos.util.BOSUuid;
import com.kingdee.eas.framework.ICoreBase;
import com.kingdee.eas.framework.bireport.bimanager.util.UUID;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.connector.eas.EasContext;
import kd.isc.connector.eas.LogUtil;
import kd.isc.iscb.util.connector.EventBindingCache;
import kd.isc.iscb.util.connector.EventBindingCache.EventArgs;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.server.CommandDispatcher;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class IscBizListener extends AbstractServiceAdapter {
	/**
	 * Each instance gets a distinct name from a hashed random UUID, and getName returns it.
	 */
	String id = "IscBizListener-" + Hash.mur16(new Object[] { UUID.randomUUID() });

	@Override
	public int getPriority() {
		return Integer.MAX_VALUE;
	}

	@Override
	public String getName() {
		return id;
	}

	@Override
	public void execute(IServiceContext ctx) throws BOSException {
		Object[] params = ctx.getOperationParameters();
		// params[1] is the operation's target: an object value, a collection, an array or a single
		// id. Calls without it, with null, or with a MetaDataPK argument are ignored.
		if (params.length <= 1) {
			return;
		}
		Object id = params[1];
		if (id == null) {
			return;
		}
		if (id instanceof MetaDataPK) {
			return;
		}
		IMetaDataPK pk = ctx.getOperationPK();
		if (pk == null) {
			return;
		}

		BOSObjectType type = ctx.getMetaType();
		if (!type.equals(MetaDataTypeList.ENTITY)
				&& !type.equals(MetaDataTypeList.FACADE)) {
			LogUtil.debugLog("id:" + id + "，不是实体或facade，不需要关注");
			return;
		}

		// An empty entity name is what getEntityName caches when metadata is missing. Such types
		// are skipped on every later call without reloading metadata.
		String entity = getEntity(ctx);
		if (entity == null || entity.length() == 0) {
			LogUtil.debugLog("id:" + id + "，botype:" + ctx.getBoType()
					+ ",实体名为空，不需要关注");
			return;
		}

		String event = getEvent(ctx, pk);
		if (!isValid(ctx, id, pk, entity, event)) {
			return;
		}

		invokeTrigger(id, entity, event, ctx.getContext(), ctx.getBoType());
	}

	/**
	 * Deletes are accepted only when the execution mode is 0, and every other event only when it
	 * is 1; the log messages call these before and after the call. The two conditions exclude each
	 * other, so an event is recorded in one phase, not both.
	 */
	private boolean isValid(IServiceContext ctx, Object id, IMetaDataPK pk,
			String entity, String event) {
		if (event == null || event.length() == 0) {
			LogUtil.debugLog("id:" + id + ",实体[" + entity + "]没有找到对应[" + pk
					+ "]的方法信息，不需要关注");
			return false;
		}

		if (isDeleteEvent(event)) {
			if (ctx.getExecutionMode() != 0) {
				LogUtil.debugLog("实体[" + entity + "],删除事件[" + event
						+ "]必须在调用前拦截，非调用前，不需要关注");
				return false;
			}
		} else {
			if (ctx.getExecutionMode() != 1) {
				LogUtil.debugLog("实体[" + entity + "],其他事件[" + event
						+ "]必须在调用后拦截，非调用后，不需要关注");
				return false;
			}
		}

		return true;
	}

	/**
	 * Names are matched exactly and case-sensitively, and any other name counts as a non-delete
	 * event.
	 */
	private boolean isDeleteEvent(String event) {
		if (("delete".equals(event))
				|| ("batchDelete".equals(event))
				|| ("batchRemove".equals(event))
				|| ("remove".equals(event))
				|| ("deleteBatchData".equals(event))
				|| ("deleteVoucherCollection".equals(event))) {
			return true;
		}
		return false;
	}

	public void invokeTrigger(Object id, String entity, String event,
			Context ctx, BOSObjectType type) {
		String dataCenter = ctx.getAIS();
		List<EventArgs> requires = EventBindingCache.find(dataCenter, entity,
				event);
		if (requires == null || requires.size() == 0) {
			LogUtil.debugLog("entity:" + entity + ",没有绑定事件[" + event + "],忽略");
			return;
		}

		// Skipped while CommandDispatcher reports a running command, so changes caused by data
		// pushed from the integration platform are not sent back to it.
		if (CommandDispatcher.isRunning()) {
			LogUtil.debugLog("entity:" + entity + ",event:" + event
					+ "本次事件是由于集成平台数据推送过来导致的，忽略");
			return;
		}
		List pks = getPKs(id);

		LogUtil.debugLog("IscBizListener invokeTrigger, pks:" + pks
				+ ",entity:" + entity + ",event:" + event + ",dataCenter:"
				+ dataCenter + ",bostype:" + type);
		saveDataForPushing(entity, event, ctx, type, requires, pks);
	}

	private void saveDataForPushing(String entity, String event, Context ctx,
			BOSObjectType bosType, List<EventArgs> requires, List pks) {
		// Each binding is handled on its own. A failure is logged and the remaining bindings still
		// run.
		for (EventArgs req : requires) {
			try {
				saveDataForPushing(entity, event, ctx, bosType, pks, req);
			} catch (Throwable t) {
				EasContext.getErrLogger().warn("PushDataJobHandler failed.", t);
			}
		}
	}

	private void saveDataForPushing(String entity, String event, Context ctx,
			BOSObjectType bosType, List pks, EventArgs req) throws BOSException {
		// There is one connection per binding, closed in finally, and ids whose string form is
		// null are skipped. If a save throws, dataArrived is not reached for this binding.
		Connection cn = DbConnector.getConnection(ctx);
		try {
			for (Object pk : pks) {
				if (D.s(pk) == null)
					continue;
				saveEachRecord(pk, entity, event, ctx, bosType, req, cn);
			}
		} finally {
			DbUtil.close(cn, false);
		}
		PushDataJobHandler.dataArrived(ctx.getAIS());
	}

	/**
	 * Normalises the operation argument to a list of ids. An IObjectValue gives its id, and an
	 * IObjectCollection gives the id of each element, so three values give three ids. A Collection
	 * is copied, an Object[] is wrapped as a fixed-size list view, and anything else becomes a
	 * one-element list.
	 */
	private List getPKs(Object id) {
		List pks;
		if ((id instanceof IObjectValue)) {
			pks = D.asList(new Object[] { ((IObjectValue) id).get("id") });
		} else {
			if ((id instanceof IObjectCollection)) {
				pks = getIdsFromObjectCollection((IObjectCollection) id);
			} else {
				if ((id instanceof Collection))
					pks = new ArrayList((Collection) id);
				else {
					if ((id instanceof Object[]))
						pks = Arrays.asList((Object[]) id);
					else
						pks = D.asList(new Object[] { id });
				}
			}
		}
		return pks;
	}

	private List getIdsFromObjectCollection(IObjectCollection collection) {
		List pks = new ArrayList(collection.size());
		for (int i = 0; i < collection.size(); i++) {
			IObjectValue object = collection.getObject(i);
			pks.add(object.get("id"));
		}
		return pks;
	}

	public void saveEachRecord(Object id, String entity, String event,
			Context ctx, BOSObjectType bostype, EventArgs args, Connection cn) {
		// A load or format failure still produces a saved row, with null data and the exception
		// text as the error, so the event is kept either way.
		String data = null;
		String error = null;
		try {
			Map requires = args.getRequiredFields();
			IObjectValue bo = load(ctx, bostype, id, requires);
			Map item = RetrieveData.formatInfo(requires, ctx, bo);
			// The event name travels inside the JSON under the #EVENT key, alongside the required
			// fields.
			item.put("#EVENT", event);
			data = Json.toString(item);
		} catch (Throwable t) {
			error = StringUtil.toString(t);
			EasContext.getErrLogger().warn("load data failed.", t);
		}
		EventBindingUtil.saveEventArgs(cn, entity, event, id.toString(), args.getIscHub(),
				args.getTriggerType(), args.getTriggerId(), data, error);
	}

	private IObjectValue load(Context ctx, BOSObjectType bosType, Object id,
			Map<String, Object> requiredFields) {
		// Only the fields named by the binding are selected, and the id's string form must parse
		// as a BOSUuid. Any exception is passed through D.e and rethrown, and saveEachRecord turns
		// it into an error row.
		try {
			ICoreBase finder = (ICoreBase) BOSObjectFactory.createBOSObject(
					ctx, bosType);
			SelectorItemCollection selector = RetrieveData
					.generateSelector(requiredFields);
			return finder.getValue(new ObjectUuidPK(BOSUuid.read(D.s(id))),
					selector);
		} catch (Exception e) {
			throw D.e(e);
		}
	}

	/**
	 * A cache hit returns the stored name, which may be empty. On a miss, the whole method list of
	 * the business object is loaded.
	 */
	private String getEvent(IServiceContext ctx, IMetaDataPK pk) {
		String event = methods.get(pk);
		if (event == null) {
			event = getMethodName(pk, ctx);
		}
		return event;
	}

	private String getEntity(IServiceContext ctx) {
		String entity = entities.get(ctx.getBoType());
		if (entity == null) {
			entity = getEntityName(ctx);
		}
		return entity;
	}

	/**
	 * The result is cached by business object type, including an empty name when metadata is
	 * missing.
	 */
	private String getEntityName(IServiceContext ctx) {
		BOSObjectType boType = ctx.getBoType();
		BusinessObjectInfo bo = getMetaData(ctx.getContext(), ctx.getMetaType(),
				boType);
		String name = bo == null ? "" : bo.getRealFullName();

		entities.put(boType, name);
		return name;
	}

	/**
	 * Returns null for meta types other than entity and facade.
	 */
	private static BusinessObjectInfo getMetaData(Context ctx,
			BOSObjectType metaType, BOSObjectType boType) {
		IMetaDataLoader loader = MetaDataLoaderFactory
				.getLocalMetaDataLoader(ctx);
		BusinessObjectInfo info = null;
		if (MetaDataTypeList.ENTITY.equals(metaType))
			info = loader.getEntity(boType);
		else if (MetaDataTypeList.FACADE.equals(metaType)) {
			info = loader.getFacade(boType);
		}
		return info;
	}

	/**
	 * Maps each runtime method's inner ID to its name and stores them all at once, so later calls
	 * for sibling methods hit the cache. A pk that is not found is cached as an empty name, which
	 * isValid rejects. When metadata is missing, only this pk is cached, as empty.
	 */
	private static String getMethodName(IMetaDataPK pk, IServiceContext ctx) {
		BusinessObjectInfo bo = getMetaData(ctx.getContext(),
				ctx.getMetaType(), ctx.getBoType());
		if (bo == null) {
			methods.put(pk, "");
			return "";
		}

		MethodCollection methodCol = bo.getAllMethodsRuntime();
		Map<IMetaDataPK, String> map = new HashMap<IMetaDataPK, String>();
		for (int i = 0; i < methodCol.size(); i++) {
			MethodInfo methodInfo = methodCol.get(i);
			MetaDataPK mpk = MetaDataPK.create(methodInfo.getInnerID());

			map.put(mpk, methodInfo.getName());
		}
		String name = map.get(pk);
		if (name == null) {
			name = "";
			map.put(pk, name);
		}

		IscBizListener.methods.putAll(map);
		return name;
	}

	/**
	 * Static caches shared by all instances. Entries are added here and never removed.
	 */
	private static final Map<IMetaDataPK, String> methods = new ReadLockFreeMap();
	private static final Map<BOSObjectType, String> entities = new ReadLockFreeMap();
}
