package co.mellevel.lib.common;

import com.freevpn.vpnprivate.vpnmaster.R;

public final class MenuRes {
    public static final int menu_ac_fb_faq = R.menu.menu_ac_fb_faq;
}
