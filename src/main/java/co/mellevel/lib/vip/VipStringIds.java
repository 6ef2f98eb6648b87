package co.mellevel.lib.vip;

import co.mellevel.lib.R;

/** String ids the VIP helpers use. */
public class VipStringIds {
    /** Stat event name: "%1$s" = action, "%2$s" = result. */
    public static final int vip_stats = R.string.vip_stats;
}
