package free.vpn.unblock.proxy.vpn.master.pro;

import com.freevpn.vpnprivate.vpnmaster.R;

/**
 * The styleable attributes of the app's own views.
 */
public final class Styleable {
    public static final int[] CornerImageView = R.styleable.CornerImageView;
}
