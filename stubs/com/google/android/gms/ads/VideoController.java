/* Stand-in for the AdMob SDK (not served here): a blank ad has no video. */
package com.google.android.gms.ads;

public class VideoController {
    public boolean hasVideoContent() {
        return false;
    }
}
