/*
 * Holds process-wide mutable static state: the selected country and auto type, membership and VIP
 * status, and ad display flags.
 */
package free.vpn.unblock.proxy.vpn.master.pro.core;

import co.mellevel.lib.model.AccountType;

public class AppFlags {
    public static String selectedCountryCode = "";
    public static String selectedCountryName = "";
    public static String selectedAutoType = "";
    public static String memberLevel = AccountType.VIP.code;
    public static boolean adShowing;
    /**
     * A false value suppresses one return-ad check, because the next resume resets it to true.
     */
    public static boolean returnFlowEnabled = true;
    public static boolean isVip;
    public static boolean billingDisabled;
    public static AccountType accountType;
}
