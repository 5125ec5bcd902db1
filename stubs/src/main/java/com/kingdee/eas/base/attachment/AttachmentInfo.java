// Stand-in for the host's attachment value (a row of T_BAS_ATTACHMENT without its content).
package com.kingdee.eas.base.attachment;

import java.io.Serializable;
import java.sql.Timestamp;

import com.kingdee.bos.util.BOSUuid;
import com.kingdee.eas.base.permission.UserInfo;

public class AttachmentInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private BOSUuid id;
    private String number;
    private String name;
    private String simpleName;
    private int sizeInByte;
    private String description;
    private UserInfo creator;
    private Timestamp createTime;

    public BOSUuid getId() {
        return id;
    }

    public void setId(BOSUuid id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    public int getSizeInByte() {
        return sizeInByte;
    }

    public void setSizeInByte(int sizeInByte) {
        this.sizeInByte = sizeInByte;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public UserInfo getCreator() {
        return creator;
    }

    public void setCreator(UserInfo creator) {
        this.creator = creator;
    }

    public Timestamp getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Timestamp createTime) {
        this.createTime = createTime;
    }
}
