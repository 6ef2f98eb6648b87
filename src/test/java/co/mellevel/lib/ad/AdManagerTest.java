package co.mellevel.lib.ad;

import static co.mellevel.lib.ad.AdTestSupport.await;
import static co.mellevel.lib.ad.AdTestSupport.remoteConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.helper.AdUtils;
import co.mellevel.lib.ad.helper.PromotionPicker;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.FacebookNativeAdLoader;
import co.mellevel.lib.ad.nativead.NativeAdBase;
import co.mellevel.lib.ad.reward.AdmobRewardedVideo;

import com.google.android.gms.ads.reward.RewardItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private static final String ALL_TYPES = "{'ad_placement':{"
            + "'vpn_connected_full':{'auto_reload':true,'config':['a0','a1']},'app_return':{'config':['fb']},"
            + "'vpn_connected_full2':{'config':['mp']},'failed_promotion':{'config':['al']},'splash':{'config':['video']},"
            + "'app_exit':{'config':['home']},'vpn_connected_native':{'config':['an','fbn','mpn','du','hn']}},"
            + "'id_config':{'a0':{'type':'full_admob','id':''},'a1':{'type':'full_admob','id':'admob-full'},"
            + "'fb':{'type':'full_fb','id':'fb-full'},'mp':{'type':'full_mp','id':'mp-full'},"
            + "'al':{'type':'full_applovin','id':'applovin-zone'},'video':{'type':'video_admob','id':'admob-video'},"
            + "'home':{'type':'full_home','id':'home-full'},'an':{'type':'native_advanced_admob','id':'admob-native'},"
            + "'fbn':{'type':'native_fb','id':'fb-native'},'mpn':{'type':'native_mp','id':'mp-native'},"
            + "'du':{'type':'native_du','id':'7001'},'hn':{'type':'native_home','id':'home-native'}}}";
    private static final String HOME_ADS = "{'home_ad':[{'content_id':'c1','ad_name':'House app','ad_desc':'Fast',"
            + "'action':'Open','icon_url':'http://localhost/i1.png','image_url':'http://localhost/c1.png',"
            + "'icon_name':'i1.png','image_name':'c1.png','ad_click':'http://localhost/house'}]}";

    private Application app;
    private Activity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // what AdPreloader.init does for a non-VIP user
        AdConfigManager.setupPrefsAndAnalytics(app, "master_sharepreference", "key_first_launch_time");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void configComesFromRemoteConfigElseFromTheAsset() throws Exception {
        remoteConfig(app, new JSONObject());
        AdManager.releaseAll();
        AdManager.init(activity, null);
        for (String placement : Arrays.asList("splash", "vpn_connected_native", "vpn_connected_full", "vpn_connected_full2",
                "vpn_disconnected", "app_return", "app_exit", "failed_promotion")) {
            assertFalse(placement, AdManager.getAds(placement).isEmpty());
        }
        assertEquals("full_admob", AdManager.getAds("vpn_connected_full").get(0).getAdType());

        String remote = "{'ad_placement':{'splash':{'config':['x']}},'id_config':{'x':{'type':'full_applovin','id':'zone'}}}";
        remoteConfig(app, new JSONObject().put("ad_config", new JSONObject(remote).toString()));
        AdManager.releaseAll();
        AdManager.init(activity, null);
        assertNull(AdManager.getAds("vpn_connected_full"));
        assertEquals("full_applovin", AdManager.getAds("splash").get(0).getAdType());
    }

    @Test
    public void eachAdTypeLoadsShowsAndCloses() throws Exception {
        remoteConfig(app, new JSONObject().put("ad_config", new JSONObject(ALL_TYPES).toString())
                .put("home_ad_config", new JSONObject(HOME_ADS).toString()));
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.applicationInfo = new ApplicationInfo();
        facebook.applicationInfo.packageName = facebook.packageName;
        shadowOf(app.getPackageManager()).installPackage(facebook);
        File pics = new File(app.getCacheDir(), "pic");
        pics.mkdirs();
        for (String name : Arrays.asList("i1.png", "c1.png")) {
            try (FileOutputStream out = new FileOutputStream(new File(pics, name))) {
                Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        AdManager.releaseAll();
        AdManager.init(activity, null);

        Map<String, Runnable> closers = new HashMap<>();
        closers.put("full_admob", () -> com.google.android.gms.ads.InterstitialAd.shown.close());
        closers.put("full_fb", () -> com.facebook.ads.InterstitialAd.shown.close());
        closers.put("full_mp", () -> com.mopub.mobileads.MoPubInterstitial.shown.close());
        closers.put("full_applovin", () -> com.applovin.adview.c_2.shown.close());
        closers.put("video_admob", () -> com.google.android.gms.ads.reward.RewardedVideoAd.shown.close());
        for (String placement : Arrays.asList("vpn_connected_full", "app_return", "vpn_connected_full2", "failed_promotion", "splash")) {
            BaseAd ad = loadAd(placement);
            AdTestSupport.Events events = new AdTestSupport.Events();
            ad.setListener(events);
            assertTrue(placement, ad.show());
            closers.get(ad.getAdType()).run();
            if (placement.equals("vpn_connected_full")) {
                // the failed first id gave way to the next; auto_reload loads it again after close
                assertEquals("admob-full", ad.getId());
                assertEquals(Arrays.asList("open", "close", "reload"), events.seen);
                assertTrue(await(ad::isLoaded));
            } else if (placement.equals("splash")) {
                assertEquals("video_admob", ad.getAdType());
                assertTrue(await(ad::isLoaded));
            } else {
                assertEquals(placement, Arrays.asList("open", "close"), events.seen);
                assertFalse(placement, ad.isLoaded());
            }
        }

        BaseAd home = loadAd("app_exit");
        AdTestSupport.Events homeEvents = new AdTestSupport.Events();
        home.setListener(homeEvents);
        assertTrue(home.show());
        Intent shown = shadowOf(app).getNextStartedActivity();
        HomeAdActivity page = Robolectric.buildActivity(HomeAdActivity.class, shown).setup().get();
        page.findViewById(AdViewIds.closeAdImageView).performClick();
        assertEquals(Arrays.asList("open", "close"), homeEvents.seen);

        new AdManager.AdManagerBuilder(activity).setPlacement("vpn_connected_native").build().loadAds();
        List<BaseAd> natives = AdManager.getAds("vpn_connected_native");
        assertEquals(5, natives.size());
        for (BaseAd ad : natives) {
            assertTrue(ad.getAdType(), await(ad::isLoaded));
            AdTestSupport.Events events = new AdTestSupport.Events();
            ad.setListener(events);
            View clickable;
            CharSequence title = ((NativeAdBase) ad).title;
            if (ad instanceof AdmobNativeAd) {
                FrameLayout container = new FrameLayout(activity);
                ((AdmobNativeAd) ad).inflateAd(container, 0);
                clickable = container.findViewById(AdViewIds.ad_call_to_action);
                title = ((TextView) container.findViewById(AdViewIds.ad_headline)).getText();
            } else {
                clickable = new View(activity);
                ((NativeAdBase) ad).registerView(clickable);
            }
            clickable.performClick();
            assertTrue(ad.getAdType(), events.seen.contains("click"));
            assertEquals(ad.getAdType().equals("native_home") ? "House app" : ad.getId(), title.toString());
        }
        assertEquals("http://localhost/house", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void rewardedVideoWatchedToTheEndRewardsTheApp() throws Exception {
        AdmobRewardedVideo video = new AdmobRewardedVideo(app, "admob-video");
        List<String> seen = new ArrayList<>();
        video.setRewardListener(new AdmobRewardedVideo.RewardListener() {
            @Override
            public void onReward(RewardItem item) {
                seen.add("reward");
            }

            @Override
            public void onRewardClosed(boolean rewarded) {
                seen.add("closed " + rewarded);
            }
        });
        video.load();
        assertTrue(await(video::isLoaded));
        assertTrue(video.show());
        com.google.android.gms.ads.reward.RewardedVideoAd.shown.close();
        assertEquals(Arrays.asList("reward", "closed true"), seen);
    }

    @Test
    public void promotionsAndStoreLinksFromTheAdPart() throws Exception {
        // a promotion weighted 0 is never picked
        remoteConfig(app, new JSONObject().put("promotion_config",
                "{'promotion':[{'ratio':0,'app_url':'http://localhost/off'},{'ratio':1,'app_url':'http://localhost/on'}]}"));
        assertEquals("http://localhost/on", PromotionPicker.pickPromotion(app).getString("app_url"));

        // the store listing opens from the application context, as a house ad's click does
        AdUtils.openMarket(app, "com.example.house");
        assertEquals("market://details?id=com.example.house", shadowOf(app).getNextStartedActivity().getDataString());

        // a Facebook native ad that never loaded can be unregistered
        new FacebookNativeAdLoader(app, "fb-native", true).unregisterView();

        // the house ad picture is as wide as its ratio says, 1.43 times its height
        FixedRatioImageView picture = new FixedRatioImageView(activity);
        picture.measure(View.MeasureSpec.makeMeasureSpec(286, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(200, picture.getMeasuredHeight());
    }

    private BaseAd loadAd(String placement) throws InterruptedException {
        // as AdPreloader.preload builds it
        new AdManager.AdManagerBuilder(activity).setPlacement(placement).setIncludeNetworks().setReload(false).build().loadAds();
        assertTrue(placement, await(() -> AdManager.getAd(activity, placement) != null));
        return AdManager.getAd(activity, placement);
    }
}
