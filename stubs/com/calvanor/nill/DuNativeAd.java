/*
 * Stand-in for the DU ad SDK's native ad (not in the tree). No network: a load answers on the main thread with a
 * blank ad whose texts are the placement id, or no-fill when the placement id was not given to DuAdNetwork.init.
 * A click on a registered view goes to the listener and is counted.
 */
package com.calvanor.nill;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.calvanor.nill.base.DuAdNetwork;

import java.util.Collections;
import java.util.List;

public class DuNativeAd {
    private final int pid;
    private DuAdListener listener;
    private boolean loaded;
    private List<View> registered = Collections.emptyList();
    public int clicks;

    public DuNativeAd(Context context, int pid, int cacheSize) {
        this.pid = pid;
    }

    public void setMobulaAdListener(DuAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (!DuAdNetwork.isPlacement(pid)) {
                listener.onError(this, new AdError(AdError.NO_FILL_ERROR_CODE));
            } else {
                loaded = true;
                listener.onAdLoaded(this);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public String getTitle() {
        return String.valueOf(pid);
    }

    public String getShortDesc() {
        return String.valueOf(pid);
    }

    public String getCallToAction() {
        return String.valueOf(pid);
    }

    public String getIconUrl() {
        return null;
    }

    public String getImageUrl() {
        return null;
    }

    public float getRatings() {
        return 0f;
    }

    public void registerViewForInteraction(View view) {
        registerViewForInteraction(view, Collections.singletonList(view));
    }

    public void registerViewForInteraction(View view, List<View> clickables) {
        unregisterView();
        registered = clickables;
        for (View v : clickables) {
            v.setOnClickListener(clicked -> {
                clicks++;
                if (listener != null) {
                    listener.onClick(this);
                }
            });
        }
    }

    public void unregisterView() {
        for (View v : registered) {
            v.setOnClickListener(null);
        }
        registered = Collections.emptyList();
    }

    public void destory() {
        unregisterView();
        listener = null;
        loaded = false;
    }
}
