/* Stand-in for the DU ad SDK's set-up (not in the tree): init takes {"native":[{"pid":..,"fbids":[..]}]} and keeps the pids. */
package com.calvanor.nill.base;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

public class DuAdNetwork {
    private static final Set<Integer> pids = new HashSet<>();

    public static synchronized void init(Context context, String config) {
        try {
            JSONArray natives = new JSONObject(config).optJSONArray("native");
            for (int i = 0; natives != null && i < natives.length(); i++) {
                pids.add(natives.getJSONObject(i).getInt("pid"));
            }
        } catch (Exception ignored) {
        }
    }

    public static synchronized boolean isPlacement(int pid) {
        return pids.contains(pid);
    }
}
