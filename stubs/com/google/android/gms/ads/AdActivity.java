/*
 * Stand-in for the AdMob full-screen ad activity (not served here); the app only tests for it.
 */
package com.google.android.gms.ads;

import android.app.Activity;

public class AdActivity extends Activity {
}
