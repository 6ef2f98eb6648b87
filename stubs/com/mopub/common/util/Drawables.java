/* Stand-in for the MoPub SDK (not served here): its privacy icon, a blank square. */
package com.mopub.common.util;

import android.graphics.Bitmap;

public enum Drawables {
    NATIVE_PRIVACY_INFORMATION_ICON;

    public Bitmap getBitmap() {
        return Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
    }
}
