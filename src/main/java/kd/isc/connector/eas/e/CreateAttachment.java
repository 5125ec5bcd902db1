/*
 * Creates an attachment from content staged as hex chunks in T_ISCB_TMP_RETURNS under a task id.
 * The staged chunks are reassembled and deleted first. The attachment is then registered through
 * the attachment server manager, under a BOS context for the requested creator. A static
 * initializer looks up addNewAttachmentContainCtx by reflection; the code calls it when found and
 * falls back to addNewAttachment otherwise. After creation, the row is confirmed in the attachment
 * table and its creation time is optionally overwritten by SQL. exec is synchronized, so one
 * executor instance creates one attachment at a time.
 */
package kd.isc.connector.eas.e;

import com.kingdee.bos.BOSException;
import com.kingdee.bos.Context;
import com.kingdee.bos.dao.ormapping.ObjectUuidPK;
import com.kingdee.bos.service.job.util.DbConnector;
import com.kingdee.bos.util.BOSUuid;
import com.kingdee.eas.base.attachment.AttachmentFactory;
import com.kingdee.eas.base.attachment.IAttachment;
import com.kingdee.eas.base.attachment.common.AttachmentManagerFactory;
import com.kingdee.eas.base.attachment.common.AttachmentServerManager;
import com.kingdee.eas.base.attachment.common.SimpleAttachmentInfo;
import com.kingdee.eas.common.EASBizException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.isc.connector.eas.EasContext;
import kd.isc.connector.eas.EasSideError;
import kd.isc.connector.eas.Util;
import kd.isc.iscb.util.connector.server.AbstractCommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.i.Hex;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

public class CreateAttachment extends AbstractCommandExecutor {
	/**
	 * Stays null when the reflective lookup fails; innerExec then uses addNewAttachment instead.
	 */
	private static Method addNewAttachmentContainCtx;
	static {
		try {
			addNewAttachmentContainCtx = AttachmentServerManager.class.getMethod("addNewAttachmentContainCtx", Context.class, String.class,
					SimpleAttachmentInfo.class);
		} catch (Throwable e) {
			EasContext.getErrLogger().warn("找不到基础AttachmentServerManager类的addNewAttachmentContainCtx方法", e);
		}
	}

	public String getCommand() {
		return "create_attachment";
	}

	/**
	 * Any failure, including reflective invocation errors, is wrapped as BIZ_ERROR.
	 */
	protected synchronized Object exec(ConnectorContext ctx, Map<String, Object> params) {
		try {
			return innerExec(ctx, params);
		} catch (Exception e) {
			throw EasSideError.BIZ_ERROR.wrap(e);
		}
	}

	private Object innerExec(ConnectorContext ctx, Map<String, Object> params)
			throws IOException, BOSException, EASBizException, IllegalAccessException, InvocationTargetException {
		Object taskId = params.get("taskId");
		assert taskId != null;
		// Staged content is read and deleted before fileInfo is examined, so if a later step
		// fails, those chunks are already gone.
		byte[] completedContent = getCompletedContent(ctx, taskId);
		assert completedContent.length > 0;
		SimpleAttachmentInfo sai = new SimpleAttachmentInfo();
		@SuppressWarnings("unchecked")
		Map<String, Object> fileInfo = (Map<String, Object>) params.get("fileInfo");
		sai.setCode(D.s(fileInfo.get("code")));
		String fileName = D.s(fileInfo.get("name"));
		String typeName = D.s(fileInfo.get("type"));
		// The extension is cut at its first occurrence in the name. For example, name "report.pdf"
		// with type "pdf" finds ".pdf" at index 6, giving main name "report" and extension "pdf".
		if (typeName != null) {
			int index = fileName.indexOf("." + typeName);
			if (index > -1) {
				fileName = fileName.substring(0, index);
			}
		}
		sai.setMainName(fileName);
		sai.setExtName(typeName);
		sai.setDescription(D.s(fileInfo.get("desc")));
		sai.setContent(completedContent);
		String attachCreator = D.s(fileInfo.get("attachCreator"));
		Context bosContext = Util.generateBosCtx(ctx, attachCreator);
		AttachmentServerManager serverManager = AttachmentManagerFactory.getServerManager(bosContext);
		String attachmentId = null;
		if (addNewAttachmentContainCtx == null) {
			// Both branches pass the same kind of generated BOSUuid string and differ only in
			// which manager method is called.
			attachmentId = serverManager.addNewAttachment(bosContext, BOSUuid.create("F4AF4F03").toString(), sai);
		} else {
			attachmentId = (String) addNewAttachmentContainCtx.invoke(serverManager, bosContext, BOSUuid.create("F4AF4F03").toString(), sai);
		}
		// 确认附件已写入附件表
		checkAttachmentHasInsert(bosContext, attachmentId);
		// The creation time is overwritten only when fileInfo supplies a value that converts to a
		// timestamp.
		Timestamp attachCreateTime = D.t(fileInfo.get("attachCreateTime"));
		if (null != attachCreateTime) {
			updateCreateTime(bosContext, attachmentId, attachCreateTime);
		}
		return attachmentId;
	}

	/**
	 * 修改附件创建时间
	 */
	private void updateCreateTime(Context bosContext, String attachmentId, Timestamp attachCreateTime) {
		String sql = "update t_bas_attachment set fcreatetime = ? where fid  = ?";
		List<Integer> types = new ArrayList<>(2);
		List<Object> values = new ArrayList<>(2);
		// Types and values are added in pairs, in the order of the placeholders: timestamp first,
		// then id.
		types.add(Types.TIMESTAMP);
		values.add(attachCreateTime);
		types.add(Types.VARCHAR);
		values.add(attachmentId);
		Connection cn = getConnection(bosContext);
		try {
			DbUtil.executeUpdate(cn, sql, values, types);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private Connection getConnection(Context bos_context) {
		try {
			return DbConnector.getConnection(bos_context);
		} catch (BOSException e) {
			// A connection failure is reported with the context's AIS, which identifies the target
			// data center.
			throw DatabaseError.CONNECTION_FAILURE.create(e, new String[] { bos_context.getAIS() });
		}
	}

	private void checkAttachmentHasInsert(Context bosContext, String attachmentId) throws BOSException, EASBizException {
		if (attachmentId == null) {
			EasContext.getErrLogger().error("调用bos基础创建附件接口没有异常抛出却返回了空的附件id，请检查apusic日志是否有异常日志记录。");
			throw new IscBizException("调用bos基础创建附件接口没有异常抛出却返回了空的附件id，请检查apusic日志是否有异常日志记录。");
		}
		IAttachment attachFactory = AttachmentFactory.getLocalInstance(bosContext);
		if (!attachFactory.exists(new ObjectUuidPK(attachmentId))) {
			EasContext.getErrLogger()
					.error("调用bos基础bos基础创建附件接口返回附件id:" + attachmentId + "，查询数据库时却不存在该行记录，请检查apusic日志是否有异常日志记录。");
			throw new IscBizException("调用bos基础bos基础创建附件接口返回附件id:" + attachmentId + "，查询数据库时却不存在该行记录，请检查apusic日志是否有异常日志记录。");
		}
	}

	/**
	 * Rows are read in fseq order, and each fdata hex string is decoded and appended. For example,
	 * chunk 1 "4142" and chunk 2 "43" give bytes 41 42 43. The rows are then deleted on the same
	 * connection, so a task id can be consumed only once. No rows yields an empty array.
	 */
	private byte[] getCompletedContent(ConnectorContext ctx, Object taskId) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Connection cn = ctx.getConnection();
		try {
			List<Object> values = Arrays.asList(taskId);
			List<Integer> types = Arrays.asList(Types.VARCHAR);
			String sql = "select fid,fseq,fdata from T_ISCB_TMP_RETURNS where fid=? order by fseq";
			ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, values, types);
			for (DataRow row = reader.read(); row != null; row = reader.read()) {
				byte[] data = Hex.decode((String) row.getValue("fdata"));
				baos.write(data);
			}
			sql = "delete from T_ISCB_TMP_RETURNS where fid=?";
			DbUtil.executeUpdate(cn, sql, values, types);
			return baos.toByteArray();
		} finally {
			// The connection is handed back through the connector context rather than closed
			// directly.
			ctx.dispose(cn);
		}
	}
}
