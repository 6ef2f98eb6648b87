/*
 * Account tiers, each tied to a lowercase string held in the public code field.
 */
package co.mellevel.lib.model;

public enum AccountType {
    FREE("free"),
    VIP("vip"),
    CUSTOM("custom"),
    UNIFIED("unified");

    public final String code;

    AccountType(String code) {
        this.code = code;
    }
}
