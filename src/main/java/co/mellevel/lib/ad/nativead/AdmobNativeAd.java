/*
 * Loads an AdMob unified native ad for one ad unit and binds it into a caller-supplied container.
 * load first checks a remote ban config, then builds an AdLoader: AdmobListener handles load
 * results, and AdmobLoadedListener stores the ad and starts icon and cover downloads. inflateAd
 * wraps a layout in a UnifiedNativeAdView, and bindAdView fills it. It picks between a static
 * image and a MediaView, and uses cached bitmaps or registers AdmobIconImageCallback and
 * AdmobMainImageCallback to fill them later. The package-private adView, unifiedNativeAd and
 * loading fields are shared with those helper classes. show and the register methods do nothing,
 * so display goes through inflateAd.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import co.mellevel.lib.ad.AdViewIds;
import co.mellevel.lib.ad.BoolIds;
import co.mellevel.lib.ad.DrawableIds;
import co.mellevel.lib.ad.LayoutIds;
import co.mellevel.lib.ad.helper.AdUtils;
import co.mellevel.lib.stat.a.FirebaseConfigManager;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdmobNativeAd extends NativeAdBase {
    private String adUnitId;
    /**
     * View the ad is currently bound to; the image callbacks skip their update while it is null.
     */
    UnifiedNativeAdView adView;
    /**
     * Set by AdmobLoadedListener; together with expiry it decides isLoaded.
     */
    UnifiedNativeAd unifiedNativeAd;
    boolean loading = false;

    public AdmobNativeAd(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
        resetState();
    }

    /**
     * Clears cached bitmaps, pending image listeners, URLs and timings; runs on construction, on
     * reload and whenever a held ad is destroyed.
     */
    private void resetState() {
        iconBitmap = null;
        coverBitmap = null;

        iconListener = null;
        coverListener = null;

        iconUrl = null;
        coverUrl = null;

        requestTime = 0L;
        loadedTime = 0L;
    }

    // Returns true when native ads may be loaded on this device.
    private boolean isLoadAllowed() {
        // ban_sdk_versions lists API levels and excluded_brands lists brands exempt from the ban.
        // A missing config, an unlisted API level or a JSON error, such as a missing array, allows
        // loading. A listed level is refused unless Build.BRAND matches an excluded brand,
        // ignoring case. Example: with ban_sdk_versions [28] on API 28, a device whose brand is
        // listed may load, and any other is refused.
        JSONObject config = FirebaseConfigManager.getJsonObjectWithFallback("admob_native_ad_ban_config");
        if (config == null) {
            return true;
        }

        int currentSdkInt = Build.VERSION.SDK_INT;
        try {
            JSONArray bannedVersions = config.getJSONArray("ban_sdk_versions");
            boolean isBanned = false;
            if (bannedVersions != null) {
                for (int i = 0; i < bannedVersions.length(); i++) {
                    if (currentSdkInt == bannedVersions.getInt(i)) {
                        isBanned = true;
                        break;
                    }
                }
            }

            if (isBanned) {
                String brand = Build.BRAND;
                JSONArray excludedBrands = config.getJSONArray("excluded_brands");
                if (excludedBrands != null) {
                    for (int i = 0; i < excludedBrands.length(); i++) {
                        String excludedBrand = excludedBrands.getString(i);
                        if (!TextUtils.isEmpty(excludedBrand) && excludedBrand.equalsIgnoreCase(brand)) {
                            return true;
                        }
                    }
                }
                return false;
            }
        } catch (JSONException e) {
            // ignore
        }

        return true;
    }

    @Override
    public boolean isLoaded() {
        return unifiedNativeAd != null && !isExpired();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean show() {
        return false;
    }

    @Override
    public void load() {
        if (isLoadAllowed()) {
            // An expired ad is dropped through reload, which resets state and calls load again.
            if (isExpired()) {
                reload();
            } else {
                // A call while a request is pending or an ad is held does nothing.
                if (!loading && !isLoaded()) {
                    // Right-to-left resources place the AdChoices icon top left, otherwise top
                    // right.
                    int adChoicesPlacement = context.getResources().getBoolean(BoolIds.ad_is_right_to_left)
                            ? NativeAdOptions.ADCHOICES_TOP_LEFT
                            : NativeAdOptions.ADCHOICES_TOP_RIGHT;
                    try {
                        // Image URLs are requested instead of downloaded images;
                        // AdmobLoadedListener reads those URIs, and the owner fetches the bitmaps
                        // itself.
                        AdLoader.Builder builder = new AdLoader.Builder(context, adUnitId)
                                .withAdListener(new AdmobListener(this))
                                .withNativeAdOptions(new NativeAdOptions.Builder()
                                        .setImageOrientation(NativeAdOptions.ORIENTATION_LANDSCAPE)
                                        .setAdChoicesPlacement(adChoicesPlacement)
                                        .setReturnUrlsForImageAssets(true)
                                        .build());

                        AdLoader adLoader = builder.forUnifiedNativeAd(new AdmobLoadedListener(this)).build();
                        AdRequest request = new AdRequest.Builder().build();
                        adLoader.loadAd(request);
                    } catch (Exception e) {
                        // ignore
                    }

                    // The load event, loading flag and requestTime are set even when building or
                    // starting the request threw.
                    AdUtils.logAdEvent(context, "sdk100_load_", getGroupKey(), getAdType());
                    loading = true;
                    requestTime = System.currentTimeMillis();
                    loadedTime = 0L;
                }
            }
        } else {
            // On a banned device no request is made, but loading is still set to true.
            loading = true;
        }
    }

    @Override
    public void reload() {
        // State is reset and loading cleared first, so the load call below passes its not-loading
        // check. destroyAd(false) keeps adView, so inflateAd can refill it in place.
        resetState();
        loading = false;
        destroyAd(false);
        load();
    }

    @Override
    public void registerView(View view) {

    }

    @Override
    public void registerViewWithList(View view, List<View> clickableViews) {

    }

    @Override
    public void unregisterView() {

    }

    public void clearAdView() {
        adView = null;
    }

    /**
     * resetState runs only when an ad was held; the view reference is dropped only when
     * clearAdView is true.
     */
    public void destroyAd(boolean clearAdView) {
        if (unifiedNativeAd != null) {
            unifiedNativeAd.destroy();
            unifiedNativeAd = null;
            resetState();
        }

        if (clearAdView) this.adView = null;
    }

    @Override
    public String getId() {
        return adUnitId;
    }

    @Override
    public String getAdType() {
        return "native_advanced_admob";
    }

    /**
     * An ad with no video controller counts as not image-only, so it gets the MediaView path.
     */
    boolean isImageOnlyAd(UnifiedNativeAd nativeAd) {
        return nativeAd != null && nativeAd.getVideoController() != null
                && !nativeAd.getVideoController().hasVideoContent();
    }

    public void inflateAd(ViewGroup container, int layoutId) {
        inflateAd(container, layoutId, null);
    }

    public void inflateAd(ViewGroup container, int layoutId, ViewGroup.LayoutParams params) {
        // 0 selects the library's default child layout.
        if (layoutId == 0) {
            layoutId = LayoutIds.admob_ad_child_layout;
        }
        if (unifiedNativeAd != null) {
            // Reported on every inflate that has an ad, including a rebind of an existing view.
            reportShowDefault(this);
            // If the previous ad view is still inside this container, it is refilled in place
            // instead of inflating a new one.
            if (adView != null && container.indexOfChild(adView) != -1) {
                bindAdView(adView, unifiedNativeAd);
                return;
            }
            UnifiedNativeAdView adView = new UnifiedNativeAdView(context);
            adView.setId(AdViewIds.admobRootView);
            View innerView = LayoutInflater.from(context).inflate(layoutId, null);
            adView.addView(innerView);

            this.adView = adView;
            bindAdView(adView, unifiedNativeAd);
            // With layout params the ad view is added beside the existing children; without them
            // the container is emptied first and holds only the ad.
            if (params != null) {
                container.addView(adView, params);
            } else {
                container.removeAllViews();
                container.addView(adView);
            }
        }
    }

    private void bindAdView(UnifiedNativeAdView adView, UnifiedNativeAd nativeAd) {
        adView.setHeadlineView(adView.findViewById(AdViewIds.ad_headline));
        // A drawable named native_ad_btn in the app package, if present, sets the button
        // background; getIdentifier returns 0 when it is missing.
        int buttonBackground = context.getResources().getIdentifier("native_ad_btn", "drawable", context.getPackageName());
        if (buttonBackground != 0) {
            adView.findViewById(AdViewIds.ad_call_to_action).setBackgroundResource(buttonBackground);
        }
        adView.setCallToActionView(adView.findViewById(AdViewIds.ad_call_to_action));
        adView.setIconView(adView.findViewById(AdViewIds.ad_icon));
        adView.setStarRatingView(adView.findViewById(AdViewIds.ad_stars));
        ImageView adImage = adView.findViewById(AdViewIds.ad_image);
        MediaView mediaView = adView.findViewById(AdViewIds.mediaView);
        // Ads without video show the static ImageView and hide the MediaView, and other ads do the
        // reverse. A "GONE" tag on the hidden view collapses it; otherwise it is INVISIBLE and
        // keeps its space.
        if (isImageOnlyAd(nativeAd)) {
            adImage.setVisibility(View.VISIBLE);

            if (mediaView.getTag() != null
                    && "GONE".equalsIgnoreCase(mediaView.getTag().toString())) {
                mediaView.setVisibility(View.GONE);
            } else {
                mediaView.setVisibility(View.INVISIBLE);
            }

            adView.setImageView(adImage);
            adView.setMediaView(null);
        } else {
            if (adImage.getTag() != null
                    && "GONE".equalsIgnoreCase(adImage.getTag().toString())) {
                adImage.setVisibility(View.GONE);
            } else {
                adImage.setVisibility(View.INVISIBLE);
            }

            mediaView.setVisibility(View.VISIBLE);
            adView.setImageView(null);
            adView.setMediaView(mediaView);
        }
        adView.setBodyView(adView.findViewById(AdViewIds.ad_body));
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        TextView textView = adView.findViewById(AdViewIds.ad_body);
        textView.setText(nativeAd.getBody());
        TextView adCall = (TextView) adView.getCallToActionView();
        adCall.setText(nativeAd.getCallToAction());
        adView.getCallToActionView().setVisibility(View.VISIBLE);
        // Resets the forwarding progress that AdmobListener shows on click: GONE when untagged,
        // INVISIBLE when tagged.
        if (adView.findViewById(AdViewIds.progressForwarding).getTag() == null) {
            adView.findViewById(AdViewIds.progressForwarding).setVisibility(View.GONE);
        } else {
            adView.findViewById(AdViewIds.progressForwarding).setVisibility(View.INVISIBLE);
        }

        // optional ad badge, mirrored for right-to-left layouts
        ImageView adBadge = adView.findViewById(AdViewIds.adBadgeImgView);
        if (adBadge != null) {
            if (context.getResources().getBoolean(BoolIds.ad_is_right_to_left)) {
                adBadge.setImageResource(DrawableIds.ic_ad_badge_rtl);
            } else {
                adBadge.setImageResource(DrawableIds.ic_ad_badge);
            }
        }

        if (adView.getImageView() != null) {
            List<NativeAd.Image> images = nativeAd.getImages();
            if (images != null && !images.isEmpty()) {
                // A cached cover is used at once; otherwise a placeholder is shown and an
                // AdmobMainImageCallback is registered to put in the bitmap later.
                if (coverBitmap != null) {
                    ((ImageView) adView.getImageView()).setImageBitmap(coverBitmap);
                } else {
                    ((ImageView) adView.getImageView()).setImageResource(DrawableIds.native_ad_load_image);
                    setCoverListener(new AdmobMainImageCallback(this, adView));
                }
            }
        }

        ImageView iconView = (ImageView) adView.getIconView();
        iconView.setVisibility(View.VISIBLE);
        // Ads without an icon get a placeholder; otherwise the cached bitmap is used, or an
        // AdmobIconImageCallback is registered to set it when it arrives.
        if (nativeAd.getIcon() == null) {
            iconView.setImageResource(DrawableIds.ad_load_icon);
        } else {
            if (iconBitmap != null) {
                iconView.setImageBitmap(iconBitmap);
            } else {
                setIconListener(new AdmobIconImageCallback(this, iconView));
            }
        }
        View star = adView.getStarRatingView();
        if (star != null) {
            // The star rating replaces the body text only when a rating exists and the body is
            // empty. For example, a rating of 4.5 with an empty body shows 4.5 stars and hides the
            // body.
            if (nativeAd.getStarRating() == null || !TextUtils.isEmpty(nativeAd.getBody())) {
                star.setVisibility(View.INVISIBLE);
                textView.setVisibility(View.VISIBLE);
            } else {
                ((RatingBar) star).setRating(nativeAd.getStarRating().floatValue());
                star.setVisibility(View.VISIBLE);
                textView.setVisibility(View.INVISIBLE);
            }
        }

        // setNativeAd comes last, after every asset view above is assigned, so the SDK sees the
        // complete set of views.
        adView.setNativeAd(nativeAd);
    }
}
