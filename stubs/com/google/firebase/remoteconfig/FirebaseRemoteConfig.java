/*
 * Stand-in for Firebase Remote Config (not served here in the version the app calls). There is no config server:
 * fetch() reads the JSON object in the file that the system property "remote.config" names, if any, and
 * activateFetched() makes those values the ones getString answers; a key with no value answers "".
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private final Map<String, String> active = new HashMap<>();
    private final Map<String, String> fetched = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    public void setDefaults(int resourceId) {
    }

    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        String file = System.getProperty("remote.config");
        if (file == null) {
            return new Task<>(false);
        }
        try {
            JSONObject values = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            fetched.clear();
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                fetched.put(key, values.getString(key));
            }
            return new Task<>(true);
        } catch (Exception e) {
            return new Task<>(false);
        }
    }

    public synchronized boolean activateFetched() {
        active.clear();
        active.putAll(fetched);
        return true;
    }

    public synchronized String getString(String key) {
        String value = active.get(key);
        return value == null ? "" : value;
    }
}
