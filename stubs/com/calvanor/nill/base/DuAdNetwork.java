/*
 * Stand-in for the DU ad SDK's set-up (not in the tree): init takes {"native":[{"pid":..,"fbids":[..]}]} and keeps the
 * pids and each pid's first Facebook placement id. No locale code is set.
 */
package com.calvanor.nill.base;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DuAdNetwork {
    private static final Set<Integer> pids = new HashSet<>();
    private static final Map<Integer, String> fbIds = new HashMap<>();

    public static synchronized void init(Context context, String config) {
        try {
            JSONArray natives = new JSONObject(config).optJSONArray("native");
            for (int i = 0; natives != null && i < natives.length(); i++) {
                JSONObject item = natives.getJSONObject(i);
                pids.add(item.getInt("pid"));
                JSONArray fb = item.optJSONArray("fbids");
                if (fb != null && fb.length() > 0) {
                    fbIds.put(item.getInt("pid"), fb.optString(0));
                }
            }
        } catch (Exception ignored) {
        }
    }

    public static synchronized boolean isPlacement(int pid) {
        return pids.contains(pid);
    }

    public static synchronized String getFbPlacementId(int pid) {
        return fbIds.get(pid);
    }

    public static String getLocaleCode() {
        return null;
    }
}
