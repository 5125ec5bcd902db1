// Stand-in for the host's attachment business object factory (reads T_BAS_ATTACHMENT and T_PM_USER).
package com.kingdee.eas.base.attachment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.kingdee.bos.BOSException;
import com.kingdee.bos.Context;
import com.kingdee.bos.dao.IObjectPK;
import com.kingdee.bos.metadata.entity.SelectorItemCollection;
import com.kingdee.bos.service.job.util.DbConnector;
import com.kingdee.bos.util.BOSUuid;
import com.kingdee.eas.base.permission.UserInfo;
import com.kingdee.eas.common.EASBizException;

public final class AttachmentFactory {
    private AttachmentFactory() {
    }

    public static IAttachment getLocalInstance(final Context ctx) throws BOSException {
        return new IAttachment() {
            public boolean exists(IObjectPK pk) throws BOSException {
                try (Connection cn = DbConnector.getConnection(ctx);
                        PreparedStatement ps = cn.prepareStatement("select 1 from T_BAS_ATTACHMENT where FID = ?")) {
                    ps.setString(1, pk.toString());
                    try (ResultSet rs = ps.executeQuery()) {
                        return rs.next();
                    }
                } catch (SQLException e) {
                    throw new BOSException(e);
                }
            }

            public AttachmentInfo getAttachmentInfo(IObjectPK pk, SelectorItemCollection selector) throws BOSException, EASBizException {
                try (Connection cn = DbConnector.getConnection(ctx);
                        PreparedStatement ps = cn.prepareStatement("select a.FID, a.FNUMBER, a.FNAME, a.FSIMPLENAME, a.FSIZEINBYTE,"
                                + " a.FDESCRIPTION, a.FCREATORID, a.FCREATETIME, u.FNUMBER from T_BAS_ATTACHMENT a"
                                + " left join T_PM_USER u on u.FID = a.FCREATORID where a.FID = ?")) {
                    ps.setString(1, pk.toString());
                    try (ResultSet rs = ps.executeQuery()) {
                        if (!rs.next()) {
                            throw new EASBizException("attachment " + pk + " does not exist");
                        }
                        AttachmentInfo info = new AttachmentInfo();
                        info.setId(BOSUuid.read(rs.getString(1)));
                        info.setNumber(rs.getString(2));
                        info.setName(rs.getString(3));
                        info.setSimpleName(rs.getString(4));
                        info.setSizeInByte(rs.getInt(5));
                        info.setDescription(rs.getString(6));
                        if (rs.getString(7) != null) {
                            UserInfo creator = new UserInfo();
                            creator.setId(BOSUuid.read(rs.getString(7)));
                            creator.setNumber(rs.getString(9));
                            info.setCreator(creator);
                        }
                        info.setCreateTime(rs.getTimestamp(8));
                        return info;
                    }
                } catch (SQLException e) {
                    throw new BOSException(e);
                }
            }
        };
    }
}
