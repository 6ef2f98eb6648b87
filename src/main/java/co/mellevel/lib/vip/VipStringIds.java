package co.mellevel.lib.vip;

import com.freevpn.vpnprivate.vpnmaster.R;

public final class VipStringIds {
    public static final int vip_stats = R.string.vip_stats;
}
