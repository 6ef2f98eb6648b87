package free.vpn.unblock.proxy.vpn.master.pro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.server.VpnPrefs;

import com.freevpn.vpnprivate.vpnmaster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SettingsAboutTest {

    @Test
    public void notificationSwitchTakesTheVpnServiceOutOfTheForegroundAndAboutShowsVersionAndPolicy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "3.1.4";
        ServiceController<ACVpnService> service = Robolectric.buildService(ACVpnService.class).create();

        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        SwitchCompat notificationSwitch = settings.findViewById(R.id.notification_switch);
        assertTrue(notificationSwitch.isChecked());
        notificationSwitch.performClick();
        assertFalse(VpnPrefs.getNotificationStatus(app, true));
        assertTrue(shadowOf(service.get()).isForegroundStopped());

        settings.findViewById(R.id.about_tv).performClick();
        Intent about = shadowOf(app).getNextStartedActivity();
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("3.1.4", ((TextView) aboutActivity.findViewById(R.id.version_tv)).getText().toString());
        aboutActivity.findViewById(R.id.policy_tv).performClick();
        assertEquals(PrivacyPolicyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        service.destroy();
    }
}
