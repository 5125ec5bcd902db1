// Stand-in for the integration utility library: a settable holder for a pluggable singleton.
package kd.isc.iscb.util.misc;

public final class Ref<T> {
    private volatile T value;

    public Ref() {
    }

    public Ref(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }

    public boolean isInitiated() {
        return value != null;
    }
}
