package free.vpn.unblock.proxy.vpn.master.pro.core;

import co.mellevel.lib.model.AccountType;

public class AppFlags {
    public static String pendingUrl = "";
    public static String pendingTag = "";
    public static String pendingSource = "";
    public static String memberLevel = AccountType.VIP.code;
    public static boolean adShowing;
    public static boolean returnFlowEnabled = true;
    public static boolean isVip;
    public static boolean billingDisabled;
    public static AccountType accountType;
    public static boolean adsBlocked;
    public static String currentLocation;
    public static String defaultLocationName;
    public static String defaultLocationIcon;
}
