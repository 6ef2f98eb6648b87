/*
 * Keeps one process-wide record of the latest cumulative transmit and receive counts and their
 * change since the previous update, and pushes it to listeners. Every method synchronizes on the
 * class, so registration and updates never interleave.
 */
package co.mellevel.lib.server;

import java.util.Vector;

public class TrafficMonitor {
    public interface TrafficListener {
        void onTrafficChanged(long totalTx, long totalRx, long tx, long rx);
    }

    // Layout: {totalTx, totalRx, diffTx, diffRx}
    private static long[] totals = {0, 0, 0, 0};
    private static Vector<TrafficListener> listeners = new Vector<>();

    public static synchronized void addListener(TrafficListener l) {
        if (!listeners.contains(l)) {
            // A newly added listener gets the current snapshot at once; a listener already
            // registered is neither notified again nor added twice.
            l.onTrafficChanged(totals[0], totals[1], totals[2], totals[3]);
            listeners.add(l);
        }
    }

    public static synchronized void removeListener(TrafficListener l) {
        listeners.remove(l);
    }

    public static synchronized void updateTotals(long totalTx, long totalRx) {
        // Clamped at zero: previous 100, new 150 gives 50; new 80 gives 0.
        long diffTx = Math.max(0, totalTx - totals[0]);
        long diffRx = Math.max(0, totalRx - totals[1]);

        totals[2] = diffTx;
        totals[3] = diffRx;

        totals = new long[]{totalTx, totalRx, diffTx, diffRx};

        for (TrafficListener l : listeners) {
            l.onTrafficChanged(totalTx, totalRx, diffTx, diffRx);
        }
    }
}
