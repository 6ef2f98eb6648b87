/*
 * Wraps the rewarded-video API of the Google Mobile Ads library as a BaseAd. load and reload fetch
 * the rewarded-video instance, register this object as its listener and request the ad unit. The
 * listener callbacks then report load, show, close and failure through BaseAd's report methods.
 * The rewarded flag is cleared when playback starts, set when it completes, and passed to
 * RewardListener.onRewardClosed on close. Closing destroys the instance and at once starts a new
 * load, so one object serves ads repeatedly.
 */
package co.mellevel.lib.ad.reward;

import android.content.Context;

import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.helper.AdUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class AdmobRewardedVideo extends BaseAd implements RewardedVideoAdListener {
    private final String adUnitId;
    private RewardedVideoAd rewardedVideoAd;
    private RewardListener rewardListener;
    private boolean rewarded;

    public AdmobRewardedVideo(Context context, String adUnitId) {
        // context is the inherited field and must be set before initRewardedVideoAd reads it.
        this.context = context;
        this.adUnitId = adUnitId;
        initRewardedVideoAd();
    }

    private void initRewardedVideoAd() {
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
        rewardedVideoAd.setRewardedVideoAdListener(this);
    }

    @Override
    public String getId() {
        return adUnitId;
    }

    @Override
    public String getAdType() {
        return "video_admob";
    }

    @Override
    public boolean isLoading() {
        // Always false; loading progress is not tracked here.
        return false;
    }

    @Override
    public boolean isLoaded() {
        return rewardedVideoAd != null && rewardedVideoAd.isLoaded();
    }

    @Override
    public void load() {
        reload();
    }

    @Override
    public void reload() {
        // The instance is fetched again because destroyAd sets rewardedVideoAd to null; without
        // this, the reload after close would call loadAd on null.
        initRewardedVideoAd();
        rewardedVideoAd.loadAd(adUnitId, new AdRequest.Builder().build());
        AdUtils.logAdEvent(context, "sdk100_load_", this.getGroupKey(), this.getAdType());
    }

    @Override
    public boolean show() {
        if (rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.show();
            return true;
        }
        return false;
    }

    public void setRewardListener(RewardListener listener) {
        this.rewardListener = listener;
    }

    public void destroyAd() {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy(context);
            rewardedVideoAd = null;
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // Notifies the BaseAd listener first; -1L is passed to reportLoaded as given.
        if (listener != null) {
            listener.onAdLoaded();
        }
        reportLoaded(this, -1L);
    }

    @Override
    public void onRewardedVideoAdOpened() {
        reportShowDefault(this);
    }

    @Override
    public void onRewardedVideoStarted() {
        rewarded = false;
    }

    @Override
    public void onRewardedVideoAdClosed() {
        if (rewardListener != null) {
            // rewarded is true only if onRewardedVideoCompleted ran after the last
            // onRewardedVideoStarted.
            rewardListener.onRewardClosed(rewarded);
        }
        reportClose(this);
        // Destroy must come before reload, which creates the instance again before requesting the
        // next ad.
        destroyAd();
        reload();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        reportLoadFail(this, errorCode);
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // Called separately from the completion flag, with the reward item supplied by the
        // library.
        if (rewardListener != null) {
            rewardListener.onReward(rewardItem);
        }
    }

    @Override
    public void onRewardedVideoCompleted() {
        rewarded = true;
    }

    public interface RewardListener {
        void onReward(RewardItem item);

        void onRewardClosed(boolean rewarded);
    }
}
