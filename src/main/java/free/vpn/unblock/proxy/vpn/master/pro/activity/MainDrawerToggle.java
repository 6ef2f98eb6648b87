/*
 * Drawer toggle for MainActivity. Opening the drawer makes it clickable, logs the VIP and sign-in
 * show events and refreshes the account view if the navigation fragment exists. Closing resets the
 * sign-in header, makes the drawer unclickable and runs any action that was deferred through the
 * drawer's tag.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.vpn.util.AppUtils;

import com.freevpn.vpnprivate.vpnmaster.R;

class MainDrawerToggle extends ActionBarDrawerToggle {

    final MainActivity mainActivity;

    MainDrawerToggle(MainActivity activity, Activity hostActivity, DrawerLayout drawerLayout, Toolbar toolbar,
                     int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(hostActivity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.mainActivity = activity;
    }

    @Override
    public void onDrawerOpened(View view) {
        super.onDrawerOpened(view);
        mainActivity.drawerLayout.setClickable(true);
        AppUtils.logEvent(mainActivity.context, AppUtils.getFormattedString(mainActivity.context,
                R.string.stat_vip_show, "menu"));
        AppUtils.logEvent(mainActivity.context, "sign_in_show");
        if (mainActivity.navigationFragment != null) {
            mainActivity.navigationFragment.notifyAccountChanged();
        }
    }

    @Override
    public void onDrawerClosed(View view) {
        super.onDrawerClosed(view);
        mainActivity.navigationFragment.resetSignFailureHeader();
        mainActivity.drawerLayout.setClickable(false);
        if (mainActivity.drawerLayout.getTag() != null) {
            // The tag must hold an Integer message id. It is sent to the handler once and then
            // cleared, so an action picked in the drawer runs only after the drawer has closed.
            mainActivity.handler.sendEmptyMessage((Integer) mainActivity.drawerLayout.getTag());
            mainActivity.drawerLayout.setTag(null);
        }
    }
}
