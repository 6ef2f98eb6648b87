package co.mellevel.lib.stat;

import android.content.Context;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One analytics event, as queued in the {@code stat_cache} table: the event name and its params as JSON.
 */
public class StatEvent {
    public long id;
    public String eventId;
    public String eventValue;

    public void setParams(Map<String, String> params) {
        this.eventValue = params == null ? null : new JSONObject(params).toString();
    }

    public void send(Context context) {
        Map<String, String> params = new HashMap<>();
        Bundle bundle = new Bundle();
        try {
            JSONObject json = new JSONObject(eventValue);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                params.put(key, json.optString(key));
                bundle.putString(key, json.optString(key));
            }
        } catch (Exception ignore) {
        }
        FlurryAgent.logEvent(eventId, params);
        FirebaseApp.initializeApp(context.getApplicationContext());
        FirebaseAnalytics.getInstance(context).logEvent(eventId, bundle);
    }
}
