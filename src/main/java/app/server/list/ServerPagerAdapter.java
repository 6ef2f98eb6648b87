/*
 * Pager adapter over a fixed list of ServerListFragment pages: getCount is the list size and getItem
 * returns pages.get(position), so the same instances are reused. notifyDataSetChanged also calls
 * refreshView on every page so that pages already created redraw.
 */
package app.server.list;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import free.vpn.unblock.proxy.vpn.master.pro.fragment.ServerListFragment;

import java.util.List;

public class ServerPagerAdapter extends FragmentPagerAdapter {

    private final List<ServerListFragment> pages;

    public ServerPagerAdapter(FragmentManager fm, List<ServerListFragment> pages) {
        super(fm);
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        for (ServerListFragment fragment : pages) {
            fragment.refreshView();
        }
    }

    // one id per page, not per position: when the custom page is put in front, the pages keep their fragments
    @Override
    public long getItemId(int position) {
        return System.identityHashCode(pages.get(position));
    }

    @Override
    public ServerListFragment getItem(int position) {
        return pages.get(position);
    }
}
