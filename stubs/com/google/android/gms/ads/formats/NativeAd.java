/* Stand-in for the AdMob SDK's native ad image type (not served here). */
package com.google.android.gms.ads.formats;

import android.net.Uri;

public class NativeAd {
    public abstract static class Image {
        public abstract Uri getUri();
    }
}
