/*
 * Routes analytics events straight to Flurry and Firebase while a session counts as active, and
 * otherwise into a local queue for later. Queued events go to a list owned by one background
 * handler thread. They are written to the database after 4 quiet seconds, and sent and deleted
 * when a session flush runs. The thread quits after 10 idle seconds. Static fields hold the
 * thread, the pending list and the session timing, shared with the task classes through package
 * access, and the lock guards creating and quitting the thread.
 */
package co.mellevel.lib.stat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatAgent {
    /**
     * Null while no thread is running; ensureThread sets it under the lock and QuitTask clears it.
     */
    static StatHandlerThread thread;
    static final Object lock = new Object();
    static List<StatEvent> pendingEvents = new ArrayList<>();
    /**
     * 0 means active with no time limit. The starting value -1 makes isSessionActive false,
     * because its difference from the current time is huge.
     */
    static long sessionStart = -1L;
    static boolean paused = false;
    private static final Runnable flushTask = new FlushToDbTask();
    static final Runnable quitTask = new QuitTask();

    /**
     * Reuses a running thread and cancels its pending quit, or else starts a new one. If starting
     * runs out of memory, the thread stays null and callers skip posting.
     */
    private static void ensureThread() {
        synchronized (lock) {
            if (thread == null) {
                thread = new StatHandlerThread("StatAgent");

                try {
                    thread.start();
                } catch (OutOfMemoryError e) {
                    Crashlytics.logException(e);
                    thread = null;
                }
            } else {
                thread.removeCallbacks(quitTask);
            }

        }
    }

    /**
     * Example: a sessionStart 3 s old gives 3000 < 10000 and counts as active; one 12 s old is
     * inactive until something resets it.
     */
    static synchronized boolean isSessionActive() {
        return sessionStart == 0L || System.currentTimeMillis() - sessionStart < 10000L;
    }

    public static void init(Context context) {
        AppTypeManager.init(context);
        StatRoomDatabase.buildInstance(context);
    }

    public static void onResume(Context context) {
        // Refreshes the start time only for a session that is still active; an inactive one stays
        // inactive until Flurry starts a session.
        if (isSessionActive()) {
            sessionStart = System.currentTimeMillis();
        }

        paused = false;
    }

    public static void onPause(Context context) {
        if (isSessionActive()) {
            // A pause within 2 s of the session start skips the flush. Setting 0 afterwards keeps
            // the session counted as active while paused.
            if (System.currentTimeMillis() - sessionStart > 2000L) {
                flush(context);
            }

            sessionStart = 0L;
        }

        paused = true;
    }

    static void flush(Context context) {
        // under the lock, so QuitTask cannot quit and null the thread between the check and the post
        synchronized (lock) {
            ensureThread();
            if (thread != null) {
                // SendAndFlushTask sends the pending list itself, so the delayed database write is
                // cancelled.
                thread.removeCallbacks(flushTask);
                thread.post(new SendAndFlushTask(context));
            }
        }

    }

    public static void initFlurry(Context context, String apiKey) {
        (new FlurryAgent.Builder()).withLogEnabled(false).withCaptureUncaughtExceptions(false).withListener(new FlurryEventListener(context)).build(context.getApplicationContext(), apiKey);
    }

    private static void enqueue(Context context, StatEvent event) {
        // Building the database here lets FlushToDbTask find it with a null context.
        StatRoomDatabase.buildInstance(context);
        synchronized (lock) {
            ensureThread();
            if (thread != null) {
                try {
                    thread.post(new AddEventTask(event));
                    // Rescheduling on every event merges bursts: events at 0, 1 and 2 s produce
                    // one database write at about 6 s.
                    thread.removeCallbacks(flushTask);
                    thread.postDelayed(flushTask, 4000L);
                } catch (NullPointerException ignore) {
                }

            }
        }
    }

    @SuppressLint({"MissingPermission"})
    public static void logEvent(Context context, String event) {
        if (isSessionActive()) {
            FlurryAgent.logEvent(event);

            FirebaseApp.initializeApp(context.getApplicationContext());
            FirebaseAnalytics.getInstance(context).logEvent(event, null);

            reportLocal(event, null);
        } else {
            StatEvent eventEntity = new StatEvent();
            eventEntity.eventId = event;
            enqueue(context, eventEntity);
        }

    }

    @SuppressLint({"MissingPermission"})
    public static void logEvent(Context context, String event, String params) {
        if (isSessionActive()) {
            Map<String, String> paramsMap = new HashMap<>();
            paramsMap.put("params", params);
            FlurryAgent.logEvent(event, paramsMap);

            FirebaseApp.initializeApp(context.getApplicationContext());
            Bundle fbParams = new Bundle();
            fbParams.putString("params", params);
            FirebaseAnalytics.getInstance(context).logEvent(event, fbParams);

            reportLocal(event, null);
        } else {
            Map<String, String> paramsMap = new HashMap<>();
            paramsMap.put("params", params);
            StatEvent eventEntity = new StatEvent();
            eventEntity.eventId = event;
            eventEntity.setParams(paramsMap);
            enqueue(context, eventEntity);
        }

    }

    public static void logEvent(Context context, String event, String key, String value) {
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put(key, value);
        logEvent(context, event, paramsMap);
    }

    @SuppressLint({"MissingPermission"})
    public static void logEvent(Context context, String event, Map<String, String> params) {
        if (isSessionActive()) {
            FlurryAgent.logEvent(event, params);

            FirebaseApp.initializeApp(context.getApplicationContext());
            Bundle fbParams = new Bundle();
            // Firebase takes a Bundle, so each map entry is copied in as a string.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                fbParams.putString(entry.getKey(), entry.getValue());
            }

            FirebaseAnalytics.getInstance(context).logEvent(event, fbParams);

            reportLocal(event, params);
        } else {
            StatEvent eventEntity = new StatEvent();
            eventEntity.eventId = event;
            eventEntity.setParams(params);
            enqueue(context, eventEntity);
        }
    }

    private static void reportLocal(String event, Map<String, String> params) {
    }
}
