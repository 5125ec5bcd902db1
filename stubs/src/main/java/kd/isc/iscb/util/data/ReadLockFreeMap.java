// Stand-in for the integration utility library: a map whose reads take no lock (copy on write).
package kd.isc.iscb.util.data;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ReadLockFreeMap<K, V> extends AbstractMap<K, V> {
    private volatile Map<K, V> map = Collections.emptyMap();

    @Override
    public V get(Object key) {
        return map.get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return map.entrySet();
    }

    @Override
    public synchronized V put(K key, V value) {
        Map<K, V> m = new HashMap<K, V>(map);
        V old = m.put(key, value);
        map = Collections.unmodifiableMap(m);
        return old;
    }

    @Override
    public synchronized void putAll(Map<? extends K, ? extends V> values) {
        Map<K, V> m = new HashMap<K, V>(map);
        m.putAll(values);
        map = Collections.unmodifiableMap(m);
    }

    @Override
    public synchronized V remove(Object key) {
        Map<K, V> m = new HashMap<K, V>(map);
        V old = m.remove(key);
        map = Collections.unmodifiableMap(m);
        return old;
    }

    @Override
    public synchronized void clear() {
        map = Collections.emptyMap();
    }
}
