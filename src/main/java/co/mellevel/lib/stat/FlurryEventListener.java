/*
 * When Flurry reports a new session, records the StatAgent session start time, or 0 while paused,
 * which isSessionActive still counts as active. It then flushes the queued and cached events.
 */
package co.mellevel.lib.stat;

import android.content.Context;

import com.flurry.android.FlurryAgentListener;

final class FlurryEventListener implements FlurryAgentListener {
    final Context context;

    FlurryEventListener(Context context) {
        this.context = context;
    }

    public void onSessionStarted() {
        if (StatAgent.paused) {
            StatAgent.sessionStart = 0L;
        } else {
            StatAgent.sessionStart = System.currentTimeMillis();
        }
        StatAgent.flush(this.context.getApplicationContext());
    }
}
