// Stand-in for the host's attachment handling facade factory: unbinds attachments from a business object.
package com.kingdee.eas.base.attachment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import com.kingdee.bos.BOSException;
import com.kingdee.bos.Context;
import com.kingdee.bos.service.job.util.DbConnector;

public final class AttachmentHandleFacadeFactory {
    private AttachmentHandleFacadeFactory() {
    }

    public static IAttachmentHandleFacade getLocalInstance(final Context ctx) {
        return new IAttachmentHandleFacade() {
            /** Removes the bindings of boId to the attachments, then the attachments no object is bound to any more. */
            public void deleteAttachment(String boId, List<String> attachIds) throws BOSException {
                try (Connection cn = DbConnector.getConnection(ctx);
                        PreparedStatement unbind = cn.prepareStatement(
                                "delete from T_BAS_BOATTCHASSO where FBOID = ? and FATTACHMENTID = ?");
                        PreparedStatement drop = cn.prepareStatement("delete from T_BAS_ATTACHMENT where FID = ?"
                                + " and not exists (select 1 from T_BAS_BOATTCHASSO where FATTACHMENTID = ?)")) {
                    for (String id : attachIds) {
                        unbind.setString(1, boId);
                        unbind.setString(2, id);
                        unbind.executeUpdate();
                        drop.setString(1, id);
                        drop.setString(2, id);
                        drop.executeUpdate();
                    }
                } catch (SQLException e) {
                    throw new BOSException(e);
                }
            }
        };
    }
}
