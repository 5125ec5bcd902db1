// Stand-in for the host server's object primary key interface (plain, for running the connector here).
package com.kingdee.bos.dao;

import java.io.Serializable;

public interface IObjectPK extends Serializable {
}
