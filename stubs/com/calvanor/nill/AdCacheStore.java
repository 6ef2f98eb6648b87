/* Stand-in for the DU SDK's store of fetched online ads (not in the tree): keeps the last saved list in memory. */
package com.calvanor.nill;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AdCacheStore {
    static volatile List<Request> saved = new ArrayList<>();

    public static void saveAds(Context context, List<Request> ads) {
        saved = new ArrayList<>(ads);
    }
}
