// Stand-in for the host server's metadata primary key (plain, for running the connector here).
package com.kingdee.bos.metadata;

import java.io.Serializable;

public interface IMetaDataPK extends Serializable {
    String getPackage();

    String getName();
}
