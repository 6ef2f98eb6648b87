/*
 * Stand-in for the AppLovin SDK (the release the app calls is not served here), scrambled name: the interstitial dialog. a() = an ad of the
 * default zone is preloaded (never here); a(listener) sets the display or click listener; a(ad) shows that ad (the
 * dialog on screen is `shown`); close() and click() are what the user does on it.
 */
package com.applovin.adview;

import b.a.d.a_2;
import b.a.d.b_2;

public class c_2 {
    public static c_2 shown;
    private b.a.d.c_2 displayListener;
    private b_2 clickListener;
    private a_2 ad;
    public int clicks;

    public boolean a() {
        return false;
    }

    public void a(b.a.d.c_2 listener) {
        displayListener = listener;
    }

    public void a(b_2 listener) {
        clickListener = listener;
    }

    public void a(a_2 ad) {
        this.ad = ad;
        shown = this;
        if (displayListener != null) {
            displayListener.b(ad);
        }
    }

    public void show() {
    }

    public void click() {
        clicks++;
        if (clickListener != null) {
            clickListener.a(ad);
        }
    }

    public void close() {
        shown = null;
        if (displayListener != null) {
            displayListener.a(ad);
        }
    }
}
