/*
 * Stand-in for the Facebook Audience Network native ad (not served here). No network: a load answers on the main
 * thread with a blank ad whose texts and id are the placement id and which has no images or rating, or no-fill when
 * the id is empty.
 * A registered view logs the impression; a click on it goes to the listener and is counted.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import java.util.Collections;
import java.util.List;

public class NativeAd implements Ad {
    private final String placementId;
    private AdListener listener;
    private boolean loaded;
    private List<View> registered = Collections.emptyList();
    public int clicks;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (TextUtils.isEmpty(placementId)) {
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

    public String getAdTitle() {
        return placementId;
    }

    public String getAdBody() {
        return placementId;
    }

    public String getAdCallToAction() {
        return placementId;
    }

    public String getAdSocialContext() {
        return placementId;
    }

    public String getId() {
        return placementId;
    }

    public Rating getAdStarRating() {
        return null;
    }

    public Image getAdIcon() {
        return null;
    }

    public Image getAdCoverImage() {
        return null;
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
                    listener.onAdClicked(this);
                }
            });
        }
        if (listener != null) {
            listener.onLoggingImpression(this);
        }
    }

    public void unregisterView() {
        for (View v : registered) {
            v.setOnClickListener(null);
        }
        registered = Collections.emptyList();
    }

    public void destroy() {
        unregisterView();
        listener = null;
        loaded = false;
    }

    public static class Rating {
        private double value;

        public double getValue() {
            return value;
        }
    }

    public static class Image {
        private final String url;

        public Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
