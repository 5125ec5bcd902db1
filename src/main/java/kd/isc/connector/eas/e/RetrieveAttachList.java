/*
 * Answers "retrieve_attach_list" with one map of file metadata per attachment bound to a business
 * object. exec builds a BOS context and takes the object id from the "invokeParam" map.
 * retrieveAttachInfo rejects a null id, and it wraps any failure from the attachment services in a
 * FILE_META_READ_ERROR that carries the id and the cause's message. readAttachInfo asks the
 * attachment server manager for the attachment ids and then loads each attachment through the
 * selector built in getAttachmentSelector.
 */
package kd.isc.connector.eas.e;

import com.kingdee.bos.BOSException;
import com.kingdee.bos.Context;
import com.kingdee.bos.dao.ormapping.ObjectUuidPK;
import com.kingdee.bos.metadata.entity.SelectorItemCollection;
import com.kingdee.bos.metadata.entity.SelectorItemInfo;
import com.kingdee.eas.base.attachment.AttachmentInfo;
import com.kingdee.eas.base.attachment.common.AttachmentHelper;
import com.kingdee.eas.base.attachment.common.AttachmentManagerFactory;
import com.kingdee.eas.base.attachment.common.AttachmentServerManager;
import com.kingdee.eas.base.permission.UserInfo;
import com.kingdee.eas.common.EASBizException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.connector.eas.EasSideError;
import kd.isc.connector.eas.Util;
import kd.isc.iscb.util.connector.server.AbstractCommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class RetrieveAttachList extends AbstractCommandExecutor {

	@Override
	public String getCommand() {
		return "retrieve_attach_list";
	}

	@Override
	protected Object exec(ConnectorContext ctx, Map<String, Object> params) {

		// The second argument is null; the BOS context comes from the connector context alone.
		Context bosContext = Util.generateBosCtx(ctx, null);
		Map<String, Object> invokeParam = (Map<String, Object>) params.get("invokeParam");
		// A missing "invokeParam" entry fails on this line, before the id is read.
		String id = D.s(invokeParam.get("id"));
		return retrieveAttachInfo(bosContext, id);
	}

	/**
	 * Public and static, so other code can list attachments with a BOS context it already holds.
	 */
	public static List<Map<String, Object>> retrieveAttachInfo(Context context, String id) {

		// Only a null id is rejected here; any other value goes to the attachment server as it is.
		if (id == null) {
			throw new IscBizException("单据id为空");
		}

		try {
			return readAttachInfo(context, id);
		} catch (Exception e) {
			// Checked BOS and EAS exceptions and runtime failures all end up as this one error
			// type.
			throw EasSideError.FILE_META_READ_ERROR.create(e, new String[]{id, e.getMessage()});
		}
	}

	private static List<Map<String, Object>> readAttachInfo(Context context, String id) throws BOSException, EASBizException {
		AttachmentServerManager serverManager = AttachmentManagerFactory.getServerManager(context);
		// Maps come back in the same order as these ids; when there are no ids, the result is an
		// empty list.
		String[] attachmentIDs = serverManager.getAttachmentIDsByBoID(id);
		List<Map<String, Object>> fileLists = new ArrayList<>();
		SelectorItemCollection sic = getAttachmentSelector();
		for (String attachmentId : attachmentIDs) {
			// Reading with the selector limits the loaded attachment to the fields listed in
			// getAttachmentSelector.
			AttachmentInfo attachmentInfo = AttachmentHelper.getIAttachment(context).getAttachmentInfo(new ObjectUuidPK(attachmentId), sic);
			Map<String, Object> fileInfo = new HashMap<>();
			fileInfo.put("srcAttachId", attachmentId);
			fileInfo.put("name", attachmentInfo.getName());
			fileInfo.put("type", attachmentInfo.getSimpleName());
			fileInfo.put("bytes", attachmentInfo.getSizeInByte());
			fileInfo.put("desc", attachmentInfo.getDescription());
			UserInfo creator = attachmentInfo.getCreator();
			// When an attachment has no creator, the two creator keys are left out of its map
			// instead of being set to null.
			if (creator != null) {
				fileInfo.put("srcAttachCreator", creator.getId());
				fileInfo.put("srcAttachCreatorNum", creator.getNumber());
			}
			fileInfo.put("srcAttachCreateTime", attachmentInfo.getCreateTime());
			fileLists.add(fileInfo);
		}
		return fileLists;
	}

	private static SelectorItemCollection getAttachmentSelector() {
		SelectorItemCollection sic = new SelectorItemCollection();
		sic.add(new SelectorItemInfo("id"));
		sic.add(new SelectorItemInfo("name"));
		sic.add(new SelectorItemInfo("type"));
		sic.add(new SelectorItemInfo("simpleName"));
		sic.add(new SelectorItemInfo("size"));
		sic.add(new SelectorItemInfo("description"));
		sic.add(new SelectorItemInfo("isShared"));
		sic.add(new SelectorItemInfo("isOnlySameBillShare"));
		sic.add(new SelectorItemInfo("sizeInByte"));
		// Selecting the nested creator fields is what lets getCreator() return a user whose id and
		// number are filled.
		sic.add(new SelectorItemInfo("creator.id"));
		sic.add(new SelectorItemInfo("creator.number"));
		sic.add(new SelectorItemInfo("createTime"));
		return sic;
	}
}
