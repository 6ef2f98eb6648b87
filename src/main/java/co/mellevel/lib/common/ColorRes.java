package co.mellevel.lib.common;

import com.freevpn.vpnprivate.vpnmaster.R;

public final class ColorRes {
    public static final int colorFbPrimary = R.color.colorFbPrimary;
}
