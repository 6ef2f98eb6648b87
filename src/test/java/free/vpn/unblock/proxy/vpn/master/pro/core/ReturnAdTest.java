package free.vpn.unblock.proxy.vpn.master.pro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.ads.helper.AdPreloader;

import com.freevpn.vpnprivate.vpnmaster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import free.vpn.unblock.proxy.vpn.master.pro.activity.FullNativeAdActivity;
import free.vpn.unblock.proxy.vpn.master.pro.activity.SettingsActivity;
import free.vpn.unblock.proxy.vpn.master.pro.TestHost;

@RunWith(RobolectricTestRunner.class)
public class ReturnAdTest {

    @Test
    public void afterMoreThan30sAwayTheLoadingDialogThenTheFacebookNativeOnTheFullPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // one registration per process; Robolectric makes a new application for each test
        ReflectionHelpers.setStaticField(ReturnAdLifecycleCallbacks.class, "sharedInstance", null);
        ReturnAdLifecycleCallbacks.register(app);
        // Facebook natives load only where the Facebook app is installed
        android.content.pm.PackageInfo facebook = new android.content.pm.PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.applicationInfo = new android.content.pm.ApplicationInfo();
        facebook.applicationInfo.packageName = facebook.packageName;
        shadowOf(app.getPackageManager()).installPackage(facebook);
        TestHost.adConfig(app, "{'ad_placement':{'app_return':{'config':['fbn']}},"
                + "'id_config':{'fbn':{'type':'native_fb','id':'fb-native-return'}}}");
        AdPreloader.init(app);

        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        screen.pause().stop();
        assertFalse(AppContext.getInstance().isForeground());
        TestHost.awaitAd("app_return");

        // back within 30 s: nothing
        screen.restart().resume();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(AppContext.getInstance().isForeground());

        // away for 31 s
        screen.pause().stop();
        AppContext.getInstance().setLastPauseTime(AppContext.getInstance().getLastPauseTime() - 31_000L);
        screen.restart().resume();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertFalse(loading.isShowing());

        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals("app_return", page.getStringExtra("placement_name"));
        FullNativeAdActivity full = Robolectric.buildActivity(FullNativeAdActivity.class, page).setup().get();
        assertFalse(full.isFinishing());
        assertEquals("fb-native-return", ((TextView) full.findViewById(R.id.textViewAppName)).getText().toString());
        assertEquals(1, ((FrameLayout) full.findViewById(R.id.adChoiceLayout)).getChildCount());
    }
}
