// Stand-in for the host server's value object collection interface (plain, for running the connector here).
package com.kingdee.bos.dao;

import java.util.Iterator;

public interface IObjectCollection extends java.io.Serializable {
    int size();

    IObjectValue getObject(int index);

    void addObject(IObjectValue v);

    void removeObject(IObjectValue v);

    Iterator iterator();
}
