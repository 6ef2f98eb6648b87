/*
 * Stand-in for the Facebook Audience Network full-screen ad activity (not served here); the app only tests for it.
 */
package com.facebook.ads;

import android.app.Activity;

public class AudienceNetworkActivity extends Activity {
}
