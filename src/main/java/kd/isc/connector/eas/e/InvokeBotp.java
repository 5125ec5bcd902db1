/*
 * Handles the invoke_botp command: it runs a BOTP conversion rule, chosen by name, on a list of
 * source bills and returns the ids of the generated target bills. exec resolves the rule through
 * getBotpMapping, takes source and target entity names from that rule, and converts the ids from
 * getSrcIds. It then reads the result with getDestIds. Any exception is logged as a warning and
 * rethrown wrapped as a business error.
 */
package kd.isc.connector.eas.e;

import com.kingdee.bos.BOSException;
import com.kingdee.bos.Context;
import com.kingdee.bos.dao.IObjectCollection;
import com.kingdee.bos.dao.IObjectValue;
import com.kingdee.bos.dao.ormapping.ObjectUuidPK;
import com.kingdee.bos.metadata.bot.BOTMappingFactory;
import com.kingdee.bos.metadata.bot.BOTMappingInfo;
import com.kingdee.eas.base.btp.BTPManagerFactory;
import com.kingdee.eas.base.btp.BTPTransformResult;
import com.kingdee.eas.base.btp.IBTPManager;
import com.kingdee.eas.common.EASBizException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.isc.connector.eas.EasContext;
import kd.isc.connector.eas.EasSideError;
import kd.isc.connector.eas.Util;
import kd.isc.iscb.util.connector.server.AbstractCommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 执行Botp规则
 * 
 */
public class InvokeBotp extends AbstractCommandExecutor {

	@Override
	public String getCommand() {
		return "invoke_botp";
	}

	@Override
	protected Object exec(ConnectorContext ctx, Map<String, Object> params) {
		
		String proxy_user = D.s(params.get("proxyUser"));
		Context bos_context = Util.generateBosCtx(ctx, proxy_user);
		try {
			BOTMappingInfo mappingInfo = getBotpMapping(params, bos_context);

			IBTPManager iBTPManager = BTPManagerFactory.getLocalInstance(bos_context);
			String[] srcBillIds = getSrcIds(params);
			String destBostype = mappingInfo.getDestEntityName();
			// Both entity names and the mapping PK come from the one rule, so the conversion uses
			// the rule named by botpNumber.
			String srcBostype = mappingInfo.getSrcEntityName();

			/** 给出目标单IDS **/
			BTPTransformResult result = iBTPManager.transformForBotp(srcBillIds, null, new ArrayList(), null,
					destBostype, new ObjectUuidPK(mappingInfo.getId().toString()), srcBostype);

			return getDestIds(result);
		} catch (Exception e) {
			EasContext.getErrLogger().warn("执行botp指令出错", e);
			throw EasSideError.BIZ_ERROR.wrap(e);
		}

	}

	/**
	 * Returns the id field of each target bill in the collection's iteration order. An empty bill
	 * collection gives an empty list.
	 */
	public List<Object> getDestIds(BTPTransformResult result) {
		IObjectCollection destBills = result.getBills();
		List<Object> list = new ArrayList<Object>();
		/** 解析目标单 **/
		Iterator<IObjectValue> iter = destBills.iterator();
		while (iter.hasNext()) {
			IObjectValue obj = iter.next();
			list.add(obj.get("id"));
		}
		return list;
	}

	/**
	 * A null or empty idList is rejected. Otherwise the ids are copied into a new array in the
	 * same order.
	 */
	public String[] getSrcIds(Map<String, Object> params) {
		List<String> idList = (List<String>) params.get("idList");
		if (idList != null && idList.size() > 0) {
			String[] srcBillIds = new String[idList.size()];
			idList.toArray(srcBillIds);
			return srcBillIds;
		} else {
			throw new IscBizException("源单列表idList的值不允许为空");
		}
	}

	public BOTMappingInfo getBotpMapping(Map<String, Object> params, Context bos_context)
			throws BOSException, EASBizException {

		// The rule is looked up by its name field. Doubling each single quote keeps a quote inside
		// the name from ending the SQL literal, for example ab'c becomes ab''c.
		String botpNumber = D.s(params.get("botpNumber"));
		if (botpNumber != null) {
			// 转义单引号，防止注入
			return BOTMappingFactory.getLocalInstance(bos_context)
					.getBOTMappingInfo("where name = '" + botpNumber.replace("'", "''") + "'");
		} else {
			throw new IscBizException("botp规则编码不允许为空");
		}

	}

}
