/*
 * Handles the is_attachment_changed command: it downloads the stored file body named in fileInfo,
 * hashes it with MD5, and answers whether that hash differs from the md5Code the caller sent. It
 * answers true whenever it cannot compare, so the caller then treats the file as changed.
 */
package kd.isc.connector.eas.e;

import com.kingdee.bos.Context;
import com.kingdee.eas.base.attachment.common.AttachmentManagerFactory;
import com.kingdee.eas.base.attachment.common.AttachmentServerManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import kd.isc.connector.eas.EasContext;
import kd.isc.connector.eas.Util;
import kd.isc.iscb.util.connector.server.AbstractCommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.i.Hex;

/**
 * 判断附件是相比上次是否有改变
 * 
 */
public class IsAttachmentChanged extends AbstractCommandExecutor {
	
	@Override
	public String getCommand() {
		return "is_attachment_changed";
	}

	@Override
	protected synchronized Object exec(ConnectorContext ctx, Map<String, Object> params) {
		Context bosContext = Util.generateBosCtx(ctx, null);
		Map<String, Object> fileInfo = (Map<String, Object>) params.get("fileInfo");
       
		try {
			String attachId = D.s(fileInfo.get("checkFileId")); // 文件体ID
			String md5Code = D.s(params.get("md5Code")); // 文件md5码
			// A missing file id or md5 means there is nothing to compare against, so the file
			// counts as changed.
			if (attachId ==null || md5Code ==null){
				return true;  // 从来没有归档
			}
			AttachmentServerManager serverManager = AttachmentManagerFactory.getServerManager(bosContext); // 附件服务器管理类
			byte[] contentBytes = serverManager.download(attachId);
			// 计算数据库存储md5
			String dbMd5Code = getMd5Code(contentBytes);
			return !md5Code.equals(dbMd5Code); //两个md5相等不需要，两个md5不等需要。
		} catch (Throwable e) {
			EasContext.getErrLogger().warn("查询附件是否变化时出错:", e);
		}
		
		// Reached only after a Throwable, which is logged and then treated as a change.
		return true; // 出错按需要计算。
	}

	private String getMd5Code(byte[] contentBytes) throws NoSuchAlgorithmException {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(contentBytes);
		// exec compares with exact string equality, so the caller's md5Code must use the same hex
		// form that Hex.encode produces.
		return Hex.encode(md5.digest());
	}

}
