/*
 * Listener for the header-hide animation that NavigationFragment.showSignFailureHeader starts.
 * When the animation ends, it restyles the fragment's VIP menu entry with the connect background
 * and the connect-now text.
 */
package free.vpn.unblock.proxy.vpn.master.pro.fragment;

import android.view.animation.Animation;

import free.vpn.unblock.proxy.vpn.master.pro.helper.AnimationAdapter;

import com.freevpn.vpnprivate.vpnmaster.R;

class MenuAnimationListener extends AnimationAdapter {
    final NavigationFragment fragment;

    MenuAnimationListener(NavigationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        fragment.vipMenuTv.setBackgroundResource(R.drawable.bg_menu_connect);
        fragment.vipMenuTv.setText(fragment.getString(R.string.connect_now));
    }
}
