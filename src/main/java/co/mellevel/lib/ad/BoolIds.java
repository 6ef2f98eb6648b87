/*
 * Holds four fixed int values in public static final fields for other code to read through this
 * class.
 */
package co.mellevel.lib.ad;

public final class BoolIds {
    public static final int abc_action_bar_embed_tabs = 2130968576;
    public static final int abc_allow_stacked_button_bar = 2130968577;
    public static final int abc_config_actionMenuItemAllCaps = 2130968578;
    public static final int ad_is_right_to_left;

    static {
        // Set here rather than at the declaration, so this field is no compile-time constant and
        // other classes read it at run time instead of inlining it.
        ad_is_right_to_left = 2130968579;
    }
}
