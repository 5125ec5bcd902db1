// Stand-in for the host server's metadata cache listener (plain, for running the connector here).
package com.kingdee.bos.dao.xml.impl;

public interface MetadataClearListener {
    void clearAll();

    void clear(String key);
}
