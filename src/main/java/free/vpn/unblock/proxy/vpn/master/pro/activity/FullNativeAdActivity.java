/*
 * Shows one loaded native ad full screen for the placement named in the launching intent. onStart
 * takes the first loaded ad of the two supported native types from AdManager and hands it to
 * showAd. For an AdMob ad, showAd inflates that ad's own layout over the generic views. For the
 * other type, it fills the activity's own title, body, button, icon and cover views, and late icon
 * or cover bitmaps arrive through listeners. Every showAd clears isAdReady and isAdFailed, and
 * onResume and onStop branch on those two flags and on currentAd to retry, reload or close the
 * page.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ContentLoadingProgressBar;

import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.FacebookNativeAdLoader;
import co.mellevel.lib.ad.nativead.NativeAdBase;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.freevpn.vpnprivate.vpnmaster.R;

import java.util.List;

public class FullNativeAdActivity extends Activity {
    /**
     * Always this activity, kept as a Context for building the AdChoicesView in showAd.
     */
    private Context adContext;
    private String placementName;
    private ConstraintLayout rootLayout;
    private ImageView adPicView;
    private ImageView adIconView;
    private FrameLayout adChoicesContainer;
    private TextView appNameView;
    private TextView appDescView;
    TextView actionButton;
    ContentLoadingProgressBar progressView;
    private Space actionSpace;
    private Space adSpace;

    /**
     * The ad now on screen. It is unregistered before another ad replaces it, and bitmap callbacks
     * check it so that images from an earlier ad are dropped.
     */
    private NativeAdBase currentAd;
    /**
     * Both flags are set to false by every showAd, and onResume and onStop read them to decide
     * between showing another ad, reloading and finishing.
     */
    boolean isAdReady = false;
    boolean isAdFailed = false;

    private void bindViews() {
        rootLayout = findViewById(R.id.rootView);
        adPicView = findViewById(R.id.imageViewAdPic);
        adIconView = findViewById(R.id.imageViewAdIcon);
        appNameView = findViewById(R.id.textViewAppName);
        appDescView = findViewById(R.id.textViewAppDesc);
        actionButton = findViewById(R.id.textViewAction);
        progressView = findViewById(R.id.progressForwardingAd);
        adChoicesContainer = findViewById(R.id.adChoiceLayout);
        actionSpace = findViewById(R.id.actionSpace);
        adSpace = findViewById(R.id.adSpaceView);
    }

    /**
     * Takes a View so it has the signature of a click handler, and any exception thrown by finish
     * is swallowed.
     */
    public void closePage(View view) {
        try {
            FullNativeAdActivity.this.finish();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.adContext = this;
        // Must run before setContentView, because the platform rejects window feature requests
        // once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_full_native_ad);
        bindViews();
    }

    @Override
    protected void onDestroy() {
        // Detaches all three listeners so that callbacks arriving after destruction do not touch
        // this activity's views.
        if (currentAd != null) {
            currentAd.setIconListener(null);
            currentAd.setCoverListener(null);
            currentAd.setListener(null);
        }

        // An AdMob ad also owns an inflated view, which is cleared here.
        if (currentAd instanceof AdmobNativeAd) {
            ((AdmobNativeAd) currentAd).clearAdView();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Trace: with isAdFailed and isAdReady both true and a list holding a loaded AdMob ad,
        // that ad is shown and the method returns. With either flag false, no list, or no loaded
        // native ad, the page finishes.
        if (isAdFailed) {
            if (isAdReady) {
                List<BaseAd> ads = AdManager.getAds(placementName);
                if (ads != null) {
                    for (BaseAd ad : ads) {
                        if (ad.isLoaded() && (ad instanceof AdmobNativeAd || ad instanceof FacebookNativeAdLoader)) {
                            try {
                                showAd((NativeAdBase) ad);
                                return;
                            } catch (Exception ignore) {
                            }
                        }
                    }
                }
            }
            try {
                FullNativeAdActivity.this.finish();
            } catch (Exception ignore) {
            }
        } else {
            // onStart runs first, so when it found no loaded ad, currentAd is still null here and
            // the page closes. The first flag is false at that point.
            if (currentAd == null) {
                try {
                    FullNativeAdActivity.this.finish();
                } catch (Exception ignore) {
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start, so returning from the background picks an ad again for the same
        // placement.
        placementName = getIntent().getStringExtra("placement_name");
        if (TextUtils.isEmpty(placementName)) {
            // A missing or empty placement closes the page at once, still reporting RESULT_OK.
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }

        List<BaseAd> ads = AdManager.getAds(placementName);
        if (ads != null) {
            for (BaseAd ad : ads) {
                // Ads are tried in list order, and the first loaded one that showAd accepts wins.
                // If showAd throws, the next ad is tried. When none succeeds, no result is set and
                // onResume closes the page.
                if (ad.isLoaded() && (ad instanceof FacebookNativeAdLoader || ad instanceof AdmobNativeAd)) {
                    try {
                        showAd((NativeAdBase) ad);
                        setResult(Activity.RESULT_OK);
                        return;
                    } catch (Exception exception) {
                    }
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The AdChoices view is dropped on stop. The non-AdMob path of showAd adds it again the
        // next time an ad is shown.
        if (adChoicesContainer.getChildCount() > 0) {
            adChoicesContainer.removeAllViews();
        }
        // A shown ad that has not become ready by the time the page stops is asked to reload.
        if (!isAdReady) {
            if (currentAd != null) {
                currentAd.reload();
            }
        }
    }

    public static void startPage(Context context, String placement) {
        Intent intent = new Intent(context, FullNativeAdActivity.class);
        intent.putExtra("placement_name", placement);
        context.startActivity(intent);
    }

    /**
     * INVISIBLE rather than GONE keeps the generic views' space in the constraint layout. adSpace
     * is left alone because its layout params position the AdMob view.
     */
    private void hideAdViews() {
        adPicView.setVisibility(View.INVISIBLE);
        adIconView.setVisibility(View.INVISIBLE);
        appNameView.setVisibility(View.INVISIBLE);
        appDescView.setVisibility(View.INVISIBLE);
        progressView.setVisibility(View.INVISIBLE);
        adChoicesContainer.setVisibility(View.INVISIBLE);
        actionSpace.setVisibility(View.INVISIBLE);
        actionButton.setVisibility(View.INVISIBLE);
    }

    /**
     * The progress view stays hidden in this method too, so it is never shown by either helper.
     */
    private void showAdViews() {
        adPicView.setVisibility(View.VISIBLE);
        adIconView.setVisibility(View.VISIBLE);
        appNameView.setVisibility(View.VISIBLE);
        appDescView.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.INVISIBLE);
        adChoicesContainer.setVisibility(View.VISIBLE);
        actionSpace.setVisibility(View.VISIBLE);
        actionButton.setVisibility(View.VISIBLE);
    }

    private void showAd(final NativeAdBase ad) {
        // Unregisters the previous ad's views before anything is bound to the new ad.
        if (currentAd != null) currentAd.unregisterView();

        // Removes a previously inflated AdMob view so that two inflated ad views never stack in
        // rootLayout.
        View oldAdRoot = findViewById(R.id.admobRootView);
        if (oldAdRoot != null) {
            rootLayout.removeView(oldAdRoot);
        }

        if (ad instanceof AdmobNativeAd) {
            hideAdViews();
            // The AdMob view reuses adSpace's layout params, so it occupies the area reserved for
            // it in the layout.
            ViewGroup.LayoutParams params = adSpace.getLayoutParams();
            ((AdmobNativeAd) ad).inflateAd(rootLayout, R.layout.layout_full_native_ad_view, params);

            // AdMob ads get FullNativeAdListener, while the other path below uses
            // FullNativeAdClickListener.
            ad.setListener(new FullNativeAdListener(this, ad));

            currentAd = ad;
            isAdReady = false;
            isAdFailed = false;
            return;
        }

        // Non-AdMob path: the cast on the next lines assumes the ad is a FacebookNativeAdLoader,
        // which matches the two types that onStart and onResume accept.
        showAdViews();
        adChoicesContainer.removeAllViews();
        NativeAd nativeAd = ((FacebookNativeAdLoader) ad).getNativeAd();
        if (nativeAd != null) {
            // The AdChoices badge is added only when the loader holds an underlying NativeAd.
            adChoicesContainer.addView(new AdChoicesView(adContext, nativeAd, true));
        }

        appNameView.setText(ad.title);
        // An empty body hides the description view instead of showing blank text.
        if (!TextUtils.isEmpty(ad.body)) {
            appDescView.setText(ad.body);
        } else {
            appDescView.setVisibility(View.INVISIBLE);
        }
        actionButton.setText(ad.callToAction);

        // Icon choice: a cached bitmap that is not recycled is used directly. With no URL, a fixed
        // placeholder is shown. Otherwise a loading placeholder is shown until the listener
        // delivers the bitmap.
        if (ad.iconBitmap != null && !ad.iconBitmap.isRecycled()) {
            adIconView.setImageBitmap(ad.iconBitmap);
        } else if (TextUtils.isEmpty(ad.iconUrl)) {
            adIconView.setImageResource(R.drawable.ad_load_icon);
        } else {
            adIconView.setImageResource(R.drawable.native_ad_load_icon);
            ad.setIconListener((loadedAd, bitmap) -> {
                // Applies the bitmap only while the same ad is still current, so a slow download
                // for a replaced ad is ignored.
                if (currentAd != null && currentAd == loadedAd) {
                    adIconView.setImageBitmap(bitmap);
                }
            });
        }

        // The cover follows the same three cases as the icon, with its own placeholder images.
        if (ad.coverBitmap != null && !ad.coverBitmap.isRecycled()) {
            adPicView.setImageBitmap(ad.coverBitmap);
        } else if (TextUtils.isEmpty(ad.coverUrl)) {
            adPicView.setImageResource(R.drawable.native_ad_default_image);
        } else {
            adPicView.setImageResource(R.drawable.native_ad_load_image);
            ad.setCoverListener((nativeAdBase, bitmap) -> {
                if (currentAd != null && currentAd == nativeAdBase) {
                    adPicView.setImageBitmap(bitmap);
                }
            });
        }

        // Only the action button is registered as the ad's clickable view.
        ad.registerView(actionButton);
        isAdReady = false;
        isAdFailed = false;
        ad.setListener(new FullNativeAdClickListener(this, ad));

        // Set last so that currentAd names the new ad by the time any icon or cover callback
        // compares against it.
        currentAd = ad;
    }
}
