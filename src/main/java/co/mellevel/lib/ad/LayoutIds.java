package co.mellevel.lib.ad;

import com.freevpn.vpnprivate.vpnmaster.R;

/**
 * The layouts of the ad part.
 */
public final class LayoutIds {
    public static final int activity_home_ad1 = R.layout.activity_home_ad1;
    public static final int activity_home_ad3 = R.layout.activity_home_ad3;
    public static final int admob_ad_child_layout = R.layout.admob_ad_child_layout;
}
