package co.mellevel.lib.feedback;

import com.freevpn.vpnprivate.vpnmaster.R;

public final class DrawableRes {
    public static final int ic_ac_fb_more_faq = R.drawable.ic_ac_fb_more_faq;
    public static final int ic_ac_fb_collapse = R.drawable.ic_ac_fb_collapse;
    public static final int ic_ac_fb_expand = R.drawable.ic_ac_fb_expand;
}
