/*
 * Stand-in for MoPub's MraidVideoPlayerActivity (not served here); the app only tests for it.
 */
package com.mopub.mobileads;

import android.app.Activity;

public class MraidVideoPlayerActivity extends Activity {
}
