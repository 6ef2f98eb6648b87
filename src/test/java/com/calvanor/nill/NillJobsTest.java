package com.calvanor.nill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calvanor.nill.base.DuAdNetwork;
import com.calvanor.nill.entity.strategy.NativeAd;
import com.facebook.ads.NativeAdsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class NillJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetInventory() {
        NativeAdsManager.inventory = null;
    }

    /** Runs the main looper (and lets worker threads run) until the condition holds. */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    @Test
    public void admobPoolFillsAndRefillsAfterAnAdIsTaken() throws Exception {
        NativeAdLoader loader = new NativeAdLoader(app, 7, 0, 3, "unit-7", null);
        loader.onConnectivityChanged(true);
        assertTrue(await(() -> loader.countValidAds() == 3 && !loader.loading));

        assertNotNull(loader.nextAd());
        assertEquals(2, loader.countValidAds());
        loader.onConnectivityChanged(true);
        assertTrue(await(() -> loader.countValidAds() == 3 && !loader.loading));
    }

    @Test
    public void facebookCacheKeepsTenAdsOnceEachByTitle() throws Exception {
        DuAdNetwork.init(app, "{\"native\":[{\"pid\":21,\"fbids\":[\"fb-21\"]}]}");
        NativeAdsManager.inventory = Arrays.asList("a", "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k");
        FacebookNativeAdCache cache = new FacebookNativeAdCache(app, 21, 0, 20, (byte) 0);
        cache.refresh(false);
        assertTrue(await(() -> cache.requested && !cache.loading));
        Thread.sleep(2); // an ad is valid from the millisecond after its load

        assertEquals(9, cache.getCachedCount());
        @SuppressWarnings("unchecked")
        List<NativeAd> ads = (List<NativeAd>) cache.getAds();
        assertEquals("a b c d e f g h i", ads.stream().map(NativeAd::getAdTitle).sorted().collect(Collectors.joining(" ")));
        assertEquals(0, cache.getCachedCount());
    }

    @Test
    public void onlineAdsAreCachedAndAFailedPreparseEvictsOne() throws Exception {
        PreparsedNativeAdCache cache = new PreparsedNativeAdCache(app, 31, 0, 3, (byte) 0);
        cache.refresh(false);
        assertTrue(await(() -> !cache.loading));
        assertEquals(3, cache.getCachedCount());

        PreparseCacheAd pool = new PreparseCacheAd(app, 32, 0, 3, "native");
        pool.refresh(false);
        assertTrue(await(() -> pool.countValidAds() == 3));

        preparsed(2, 0);
        preparsed(3, 1);
        assertEquals(2, cache.getCachedCount());
        assertEquals(2, pool.countValidAds());
        assertNotNull(pool.nextAd());
        assertEquals(1, pool.countValidAds());

        pool.clearCache();
        AdResponse blank = new AdResponse();
        blank.ads.add(new Request());
        pool.loadCallback.onSuccess(200, blank);
        assertNull(pool.nextAd());
    }

    private void preparsed(long adId, int resultType) {
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("action_notify_preparse_cache_result")
                .putExtra("ad_id", adId).putExtra("parse_result_type", resultType));
    }

    @Test
    public void clickOpensAKnownBrowserElseTheStoreForADirectDownload() {
        Request ad = new Request();
        ad.id = 5;
        ad.sid = 40;
        ad.packageName = "com.game.app";
        ad.type = 2;
        TaskRecord record = new TaskRecord(ad);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://ads.test/click"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, handler("com.other.viewer"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, handler("com.android.chrome"));

        new UrlChecker(app) { }.openUrlInBrowser(record, "https://ads.test/click");
        assertEquals("com.android.chrome", shadowOf(app).getNextStartedActivity().getPackage());

        new UrlChecker(app) { }.openUrlInBrowser(record, "https://ads.test/unhandled");
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=com.game.app", store.getDataString());

        shadowOf(app).checkActivities(true);
        new UrlChecker(app) { }.openUrlInBrowser(record, "https://ads.test/unhandled");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static ResolveInfo handler(String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".View";
        return info;
    }

    @Test
    public void resolverFillsAdvertisingIdPlaceholdersAndDropsNulledParams() throws Exception {
        Binder adIdService = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                reply.writeNoException();
                if (code == 1) {
                    reply.writeString("gaid-123");
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "AdIdService"), adIdService);
        Settings.Secure.putString(app.getContentResolver(), "android_id", "aid-1");
        String rules = "[\"https://ads\\\\.test/.*@gaid={gaid}@uid={aid_md5}@ref={null}\"]";
        String fromServer = postback(rules);
        String url = "https://ads.test/click?id=1&ref=abc";
        String md5 = String.format("%032x",
                new BigInteger(1, MessageDigest.getInstance("MD5").digest("aid-1".getBytes(StandardCharsets.UTF_8))));

        Resolver resolver = Resolver.getInstance(app);
        String expected = "https://ads.test/click?id=1&gaid=gaid-123&uid=" + md5;
        assertTrue(await(() -> expected.equals(resolver.getExgUrl(url, fromServer))));
        assertEquals("https://other.test/?a=1", resolver.getExgUrl("https://other.test/?a=1", fromServer));

        String plain = postback("[\"https://ads\\\\.test/.*@ref={null}@id=9\"]");
        assertEquals("https://ads.test/a?id=9", resolver.getExgUrl("https://ads.test/a", plain));
        assertEquals("https://ads.test/b?id=9", resolver.getExgUrl("https://ads.test/b?ref=abc&id=1", plain));
        assertEquals("https://ads.test/c?appid=7&id=9", resolver.getExgUrl("https://ads.test/c?appid=7&id=1", plain));
    }

    /** The rules as a caller hands them to the resolver. */
    private static String postback(String rules) {
        return UrlUtil.bytesToHex(CryptoUtils.decrypt(rules.getBytes(StandardCharsets.UTF_8),
                "mobulaRD".getBytes(StandardCharsets.UTF_8),
                CryptoUtils.bytesToLong("postback".getBytes(StandardCharsets.UTF_8), 0)));
    }
}
