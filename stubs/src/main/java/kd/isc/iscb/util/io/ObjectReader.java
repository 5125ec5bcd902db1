// Stand-in for the integration utility library: a pull reader (null at the end).
package kd.isc.iscb.util.io;

import java.io.Closeable;

public interface ObjectReader<T> extends Closeable {
    T read();

    @Override
    void close();
}
