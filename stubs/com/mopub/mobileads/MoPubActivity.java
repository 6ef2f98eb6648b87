/*
 * Stand-in for MoPub's MoPubActivity (not served here); the app only tests for it.
 */
package com.mopub.mobileads;

import android.app.Activity;

public class MoPubActivity extends Activity {
}
