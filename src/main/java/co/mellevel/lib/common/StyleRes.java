package co.mellevel.lib.common;

import com.freevpn.vpnprivate.vpnmaster.R;

public final class StyleRes {
    public static final int TranslucentNoTitle = R.style.TranslucentNoTitle;
}
