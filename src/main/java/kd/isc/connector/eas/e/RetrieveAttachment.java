/*
 * Streams one attachment's content back as the "retrieve_attachment" command. It downloads the
 * whole file into memory through the attachment server manager and rejects empty content. It then
 * sends the bytes as successive result maps, each flagged with whether more parts follow.
 */
package kd.isc.connector.eas.e;

import com.kingdee.bos.Context;
import com.kingdee.eas.base.attachment.common.AttachmentManagerFactory;
import com.kingdee.eas.base.attachment.common.AttachmentServerManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.isc.connector.eas.EasSideError;
import kd.isc.connector.eas.Util;
import kd.isc.iscb.util.connector.server.CommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.connector.server.Returns;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class RetrieveAttachment implements CommandExecutor {
	/**
	 * Each part holds at most 4 * 1024 * 1024 = 4,194,304 bytes.
	 */
	private static final int BLOCK_SIZE = 4 * 1024 * 1024;

	@Override
	public synchronized void exec(ConnectorContext ctx, Map<String, Object> params, Returns returns) {

		Context bosContext = Util.generateBosCtx(ctx, null);
		Map<String, Object> fileInfo = (Map<String, Object>) params.get("fileInfo");
		String attachId = D.s(fileInfo.get("srcAttachId"));
		AttachmentServerManager serverManager = AttachmentManagerFactory.getServerManager(bosContext);
		byte[] contentBytes = downloadFile(attachId, serverManager);
		if (contentBytes.length > 0) {
			handleContentByPart(returns, contentBytes, attachId);
		} else {
			// An empty download is an error here rather than a result with zero parts.
			throw new IscBizException("根据附件id:" + attachId + "找到的附件内容为空");
		}
	}

	private byte[] downloadFile(String attachId, AttachmentServerManager serverManager) {
		try {
			return serverManager.download(attachId);
		} catch (Exception e) {
			throw EasSideError.FILE_READ_ERROR.create(e, new String[]{attachId, e.getMessage()});
		}
	}

	private void handleContentByPart(Returns returns, byte[] contentBytes, String attachId) {

		int len = contentBytes.length;
		// Example: a 10 MiB file gives parts [0,4), [4,8) and [8,10) MiB, with hasMore true, true
		// and then false, which marks the final part.
		for (int from = 0; from < len; from += BLOCK_SIZE) {
			final int to = Math.min(from + BLOCK_SIZE, len);
			boolean hasMore = to < len;
			byte[] bytes = Arrays.copyOfRange(contentBytes, from, to);
			Map<String, Object> data = new HashMap<>();
			// "length" is the size of this part, not of the whole file.
			data.put("length", bytes.length);
			data.put("data", bytes);
			returns.setResult(data, hasMore);
		}
	}

	@Override
	public String getCommand() {
		return "retrieve_attachment";
	}
}
