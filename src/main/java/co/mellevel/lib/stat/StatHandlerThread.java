/*
 * Background HandlerThread that creates one Handler on its own looper at first use and routes
 * posts, delayed posts and cancellations through it. start() must run before the first post, since
 * getLooper only yields a looper for a started thread. quit clears all queued work before stopping
 * the looper.
 */
package co.mellevel.lib.stat;

import android.os.Handler;
import android.os.HandlerThread;

public class StatHandlerThread extends HandlerThread {
    /**
     * volatile so the double-checked creation below publishes the Handler to other threads.
     */
    private volatile Handler handler;

    StatHandlerThread(String name) {
        super(name);
    }

    void post(Runnable runnable) {
        ensureHandler();
        handler.post(runnable);
    }

    void removeCallbacks(Runnable runnable) {
        ensureHandler();
        handler.removeCallbacks(runnable);
    }

    @Override
    public boolean quit() {
        // If nothing was ever posted, the handler is still null and there is nothing to clear.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        return super.quit();
    }

    void postDelayed(Runnable runnable, long delayMillis) {
        ensureHandler();
        handler.postDelayed(runnable, delayMillis);
    }

    /**
     * Double-checked lock: callers on any thread get the same Handler, created at most once.
     */
    private void ensureHandler() {
        if (handler == null) {
            synchronized (this) {
                if (handler == null) {
                    handler = new Handler(getLooper());
                }
            }
        }
    }
}
