/*
 * Reacts to server tab changes. It syncs the selected page's refresh indicator with the server
 * fetcher and logs a VIP show event whose label depends on the tab's visible title.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import androidx.viewpager.widget.ViewPager;

import app.vpn.util.AppUtils;

import co.mellevel.lib.net.ServerFetcher;

import com.freevpn.vpnprivate.vpnmaster.R;
import com.google.android.material.tabs.TabLayout;

class ServerTabPageListener implements ViewPager.OnPageChangeListener {

     final ServerListActivity serverListActivity;

     ServerTabPageListener(ServerListActivity activity) {
         this.serverListActivity = activity;
     }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        if (serverListActivity.pagerAdapter != null) {
            // A page selected while a fetch is running shows the refresh indicator, and a page
            // selected when no fetch is running does not.
            serverListActivity.pagerAdapter.getItem(position).setRefreshing(ServerFetcher.isRunning());
        }

        TabLayout.Tab tab = serverListActivity.tabLayout.getTabAt(position);
        if (tab != null && tab.getText() != null) {
            String title = tab.getText().toString();
            // Titles are compared as displayed text, and the other two are compared with localized
            // strings so they match in the current locale. A title matching none of the three logs
            // nothing.
            if (title.equals("World Cup")) {
                AppUtils.logEvent(serverListActivity.context, AppUtils.getFormattedString(serverListActivity.context,
                        R.string.stat_vip_show, "server_festival"));
            } else if (title.equals(serverListActivity.getString(R.string.main_fast))) {
                AppUtils.logEvent(serverListActivity.context, AppUtils.getFormattedString(serverListActivity.context,
                        R.string.stat_vip_show, "server"));
            } else if (title.equals(serverListActivity.getString(R.string.network_free_server))) {
                AppUtils.logEvent(serverListActivity.context, AppUtils.getFormattedString(serverListActivity.context,
                        R.string.stat_vip_show, "free"));
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
