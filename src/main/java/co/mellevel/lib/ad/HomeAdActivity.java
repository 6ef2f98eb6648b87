/*
 * Full-screen page that shows a ready interstitial ad found by the placement passed in the
 * launching intent. onCreate picks a layout from the ad's layout type, binds its views, then
 * reports the ad as shown. Pressing back or tapping the close image runs one teardown that
 * notifies the listener, reloads the ad and finishes. Any missing placement, unsuitable ad,
 * missing image or exception during setup finishes the page at once.
 */
package co.mellevel.lib.ad;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.fullscreen.HomeInterstitialAd;

public class HomeAdActivity extends Activity implements View.OnClickListener {
    /**
     * Set only while the ad is on screen; onBackPressed clears it, so later back presses skip the
     * teardown.
     */
    private HomeInterstitialAd ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lockPortraitOrientation();
        String adPlacement = getIntent().getStringExtra("ad_placement");
        try {
            if (!TextUtils.isEmpty(adPlacement)) {
                // Any result that is not a HomeInterstitialAd, including null, falls through to
                // finish().
                BaseAd ad = AdManager.findReadyAd(adPlacement, "full_home");
                if (ad instanceof HomeInterstitialAd) {
                    this.ad = (HomeInterstitialAd) ad;
                    // Styles 4, 5, 6 and 2 have no layout on this page
                    if (this.ad.layoutType == 4 || this.ad.layoutType == 5 || this.ad.layoutType == 6 || this.ad.layoutType == 2) {
                        finish();
                        return;
                    } else if (this.ad.layoutType == 3) {
                        setContentView(LayoutIds.activity_home_ad3);
                        bindAdImage();
                    } else {
                        // The default layout needs both the icon and the cover image; if either is
                        // missing, the page closes without reporting the ad as shown.
                        if (this.ad.iconBitmap != null && this.ad.coverBitmap != null) {
                            setContentView(LayoutIds.activity_home_ad1);
                            // The background drawable is looked up by name at run time; an id of 0
                            // means no such drawable, so the layout's own background stays.
                            int backgroundId = getResources().getIdentifier("native_ad_page_bg1", "drawable", getPackageName());
                            if (backgroundId != 0) {
                                findViewById(AdViewIds.homeAdContainer).setBackgroundResource(backgroundId);
                            }
                            bindNativeViews();
                        } else {
                            finish();
                            return;
                        }
                    }

                    // Reached only after a layout has been bound, so onAdShown never fires for a
                    // page that closed early.
                    if (this.ad.listener != null) {
                        this.ad.listener.onAdShown();
                    }
                    this.ad.setShowing(true);
                    return;
                }
            }
        } catch (Exception ignored) {
        }
        // Reached when the placement is empty, no matching ad exists or setup threw.
        finish();
    }

    private void bindNativeViews() {
        ImageView imageViewAdIcon = findViewById(AdViewIds.imageViewAdIcon);
        TextView textViewAppName = findViewById(AdViewIds.textViewAppName);
        TextView textViewAppDesc = findViewById(AdViewIds.textViewAppDesc);
        TextView textViewAction = findViewById(AdViewIds.textViewAction);
        findViewById(AdViewIds.closeAdImageView).setOnClickListener(this);
        textViewAppName.setText(this.ad.title);
        textViewAppDesc.setText(this.ad.body);
        textViewAction.setText(this.ad.callToAction);
        imageViewAdIcon.setImageBitmap(this.ad.iconBitmap);

        // Only the action button is registered with the ad, not the text or images.
        this.ad.registerView(textViewAction);

        int actionBg = getResources().getIdentifier("native_ad_btn", "drawable", getPackageName());
        if (actionBg != 0) {
            textViewAction.setBackgroundResource(actionBg);
        }

        // The same cover image fills both the shadow view and the main picture view.
        ImageView imageViewAdPicShadow = findViewById(AdViewIds.imageViewAdPicShadow);
        imageViewAdPicShadow.setImageBitmap(this.ad.coverBitmap);
        ImageView imageViewAdPic = findViewById(AdViewIds.imageViewAdPic);
        imageViewAdPic.setImageBitmap(this.ad.coverBitmap);
    }

    private void bindAdImage() {
        findViewById(AdViewIds.closeAdImageView).setOnClickListener(this);
        ImageView adImageView = findViewById(AdViewIds.adImageView);
        adImageView.setImageBitmap(this.ad.coverBitmap);

        this.ad.registerView(adImageView);
    }

    private void lockPortraitOrientation() {
        // On API 26 or 27 with a target SDK of 27 or higher, no orientation is requested; every
        // other case locks to portrait.
        if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.O
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O_MR1) {
            //8.0或者8.1,并且targetSdkVersion大于等于27，不转换方向
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onBackPressed() {
        // The listener is nulled after onClose so it fires once; the ad is marked not showing and
        // reloaded before this page lets go of it.
        if (ad != null) {
            ad.unregisterView();
            if (ad.listener != null) {
                ad.listener.onClose();
                ad.listener = null;
            }
            ad.setShowing(false);
            ad.reload();
            ad = null;
        }
        // Exceptions thrown while finishing through the superclass are swallowed.
        try {
            super.onBackPressed();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onClick(View v) {
        // Closing goes through onBackPressed so both exits share the same teardown.
        if (v.getId() == AdViewIds.closeAdImageView) {
            onBackPressed();
        }
    }

}
