/* Stand-in for the DU SDK's backup of handed-out online ads (not in the tree): an in-memory list. */
package com.calvanor.nill;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AdCacheManager {
    private static AdCacheManager instance;
    private final List<Request> ads = new ArrayList<>();

    public static synchronized AdCacheManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdCacheManager();
        }
        return instance;
    }

    public synchronized void add(Request ad) {
        ads.add(ad);
    }

    public synchronized void removeAds(List<Request> list) {
        ads.removeAll(list);
    }
}
