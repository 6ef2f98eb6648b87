/*
 * Settings screen with a switch that stores the notification preference and a link that opens the
 * About screen.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.SwitchCompat;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.server.VpnPrefs;

import com.freevpn.vpnprivate.vpnmaster.R;

public class SettingsActivity extends BaseActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_settings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SwitchCompat switchCompat = findViewById(R.id.notification_switch);
        // The switch defaults to on when no preference has been stored.
        switchCompat.setChecked(VpnPrefs.getNotificationStatus(context, true));
        switchCompat.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The new state is saved before acting on it.
            VpnPrefs.setNotificationStatus(context, buttonView.isChecked());
            // Turning notifications off also takes the VPN service out of the foreground; turning
            // them on only saves the preference.
            if (!buttonView.isChecked()) {
                ACVpnService.setForeground(context, false);
            }
        });

        findViewById(R.id.about_tv).setOnClickListener(v -> {
            Intent intent = new Intent(context, AboutActivity.class);
            startActivity(intent);
        });
    }
}
