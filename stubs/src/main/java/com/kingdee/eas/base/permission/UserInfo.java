// Stand-in for the host's user value (a row of T_PM_USER).
package com.kingdee.eas.base.permission;

import java.io.Serializable;

import com.kingdee.bos.util.BOSUuid;

public class UserInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private BOSUuid id;
    private String number;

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
}
