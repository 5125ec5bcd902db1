// Stand-in for the integration utility library: a sliding-window event counter (slots x slotMillis).
package kd.isc.iscb.util.data;

public class Counter {
    private final long slotMillis;
    private final long[] counts;
    private long currentSlot = -1;

    public Counter(long slotMillis, int slots) {
        this.slotMillis = slotMillis;
        this.counts = new long[slots];
    }

    public synchronized void inc(int n) {
        rotate();
        counts[(int) (currentSlot % counts.length)] += n;
    }

    /** Sum over the last slots x slotMillis. */
    public synchronized long get() {
        rotate();
        long sum = 0;
        for (long c : counts) {
            sum += c;
        }
        return sum;
    }

    private void rotate() {
        long now = now() / slotMillis;
        for (long s = Math.max(currentSlot + 1, now - counts.length + 1); s <= now; s++) {
            counts[(int) (s % counts.length)] = 0;
        }
        if (now > currentSlot) {
            currentSlot = now;
        }
    }

    protected long now() {
        return System.currentTimeMillis();
    }
}
