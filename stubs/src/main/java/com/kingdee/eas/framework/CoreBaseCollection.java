// Stand-in for the host server's value object collection (plain, for running the connector here).
package com.kingdee.eas.framework;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.kingdee.bos.dao.IObjectCollection;
import com.kingdee.bos.dao.IObjectValue;

public class CoreBaseCollection implements IObjectCollection {
    private static final long serialVersionUID = 1L;
    private final List<IObjectValue> list = new ArrayList<IObjectValue>();

    public int size() {
        return list.size();
    }

    public IObjectValue getObject(int index) {
        return list.get(index);
    }

    public IObjectValue get(int index) {
        return list.get(index);
    }

    public void addObject(IObjectValue v) {
        list.add(v);
    }

    public void removeObject(IObjectValue v) {
        list.remove(v);
    }

    public Iterator<IObjectValue> iterator() {
        return list.iterator();
    }

    public String toString() {
        return list.toString();
    }
}
