package free.vpn.unblock.proxy.vpn.master.pro.core;

import co.mellevel.lib.model.AccountType;

public class AppFlags {
    public static String pendingUrl = "";
    public static String pendingTag = "";
    public static String pendingSource = "";
    public static AccountType memberLevel = AccountType.VIP;
    public static boolean adShowing;
    public static boolean returnFlowEnabled = true;
}
