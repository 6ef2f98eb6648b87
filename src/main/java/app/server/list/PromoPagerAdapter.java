/*
 * Pager adapter over a fixed list of ServerListFragment pages: getCount is the list size and getItem
 * returns promos.get(position), so the same instances are reused. notifyDataSetChanged also calls
 * refreshView on every page so that pages already created redraw.
 */
package app.server.list;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import free.vpn.unblock.proxy.vpn.master.pro.fragment.ServerListFragment;

import java.util.List;

public class PromoPagerAdapter extends FragmentPagerAdapter {

    private final List<ServerListFragment> promos;

    public PromoPagerAdapter(FragmentManager fm, List<ServerListFragment> promos) {
        super(fm);
        this.promos = promos;
    }

    @Override
    public int getCount() {
        return promos.size();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        for (ServerListFragment fragment : promos) {
            fragment.refreshView();
        }
    }

    // one id per page, not per position: when the custom page is put in front, the pages keep their fragments
    @Override
    public long getItemId(int position) {
        return System.identityHashCode(promos.get(position));
    }

    @Override
    public ServerListFragment getItem(int position) {
        return promos.get(position);
    }
}
