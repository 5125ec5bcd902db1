// Stand-in for the host's attachment server: attachment content in T_BAS_ATTACHMENT, bindings in T_BAS_BOATTCHASSO.
package com.kingdee.eas.base.attachment.common;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.kingdee.bos.BOSException;
import com.kingdee.bos.Context;
import com.kingdee.bos.service.job.util.DbConnector;
import com.kingdee.bos.util.BOSUuid;

public class AttachmentServerManager {
    private final Context ctx;

    public AttachmentServerManager(Context ctx) {
        this.ctx = ctx;
    }

    public String addNewAttachment(Context ctx, String boId, SimpleAttachmentInfo sai) throws BOSException {
        return addNewAttachmentContainCtx(ctx, boId, sai);
    }

    /** Stores the attachment, created by ctx's user, bound to boId; returns the new attachment id. */
    public String addNewAttachmentContainCtx(Context ctx, String boId, SimpleAttachmentInfo sai) throws BOSException {
        String id = BOSUuid.create("F4AF4F03").toString();
        byte[] content = sai.getContent() == null ? new byte[0] : sai.getContent();
        try (Connection cn = DbConnector.getConnection(ctx);
                PreparedStatement att = cn.prepareStatement("insert into T_BAS_ATTACHMENT (FID, FNUMBER, FNAME, FSIMPLENAME,"
                        + " FSIZEINBYTE, FDESCRIPTION, FCREATORID, FCREATETIME, FFILE) values (?,?,?,?,?,?,?,?,?)");
                PreparedStatement asso = cn.prepareStatement(
                        "insert into T_BAS_BOATTCHASSO (FID, FBOID, FATTACHMENTID, FASSOBUSOBJTYPE) values (?,?,?,?)")) {
            att.setString(1, id);
            att.setString(2, sai.getCode());
            att.setString(3, sai.getMainName());
            att.setString(4, sai.getExtName());
            att.setInt(5, content.length);
            att.setString(6, sai.getDescription());
            att.setString(7, ctx.getUserId());
            att.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
            att.setBytes(9, content);
            asso.setString(1, UUID.randomUUID().toString());
            asso.setString(2, boId);
            asso.setString(3, id);
            asso.setString(4, BOSUuid.read(boId).getType().toString());
            boolean auto = cn.getAutoCommit();
            cn.setAutoCommit(false);
            try {
                att.executeUpdate();
                asso.executeUpdate();
                cn.commit();
            } catch (SQLException e) {
                cn.rollback();
                throw e;
            } finally {
                cn.setAutoCommit(auto);
            }
        } catch (SQLException e) {
            throw new BOSException(e);
        }
        return id;
    }

    public byte[] download(String attachId) throws BOSException {
        try (Connection cn = DbConnector.getConnection(ctx);
                PreparedStatement ps = cn.prepareStatement("select FFILE from T_BAS_ATTACHMENT where FID = ?")) {
            ps.setString(1, attachId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new BOSException("attachment " + attachId + " does not exist");
                }
                byte[] content = rs.getBytes(1);
                return content == null ? new byte[0] : content;
            }
        } catch (SQLException e) {
            throw new BOSException(e);
        }
    }

    public String[] getAttachmentIDsByBoID(String boId) throws BOSException {
        List<String> ids = new ArrayList<String>();
        try (Connection cn = DbConnector.getConnection(ctx);
                PreparedStatement ps = cn.prepareStatement("select s.FATTACHMENTID from T_BAS_BOATTCHASSO s"
                        + " left join T_BAS_ATTACHMENT a on a.FID = s.FATTACHMENTID where s.FBOID = ?"
                        + " order by a.FCREATETIME, s.FATTACHMENTID")) {
            ps.setString(1, boId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getString(1));
                }
            }
        } catch (SQLException e) {
            throw new BOSException(e);
        }
        return ids.toArray(new String[ids.size()]);
    }
}
