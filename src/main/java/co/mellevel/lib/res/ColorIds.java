/*
 * Holds color resource ids as static final int constants. Java inlines these into every class that
 * reads them, so a changed value takes effect only after those classes are recompiled. Each value
 * must match the id the resource table gives the color of the same name; otherwise lookups return
 * the wrong color or throw.
 */
package co.mellevel.lib.res;

public final class ColorIds {

    public static final int notification_action_color_filter = 0x7f0500ae;
    public static final int notification_bg_color = 0x7f0500af;
    public static final int notification_icon_bg_color = 0x7f0500b0;
    public static final int notification_material_background_media_default_color = 0x7f0500b1;
    public static final int primary_text_default_material_dark = 0x7f0500b6;
    public static final int ripple_material_light = 0x7f0500bb;
    public static final int secondary_text_default_material_dark = 0x7f0500bc;
    public static final int secondary_text_default_material_light = 0x7f0500bd;

    /* Color of the button  */
    public static final int common_google_signin_btn_tint = 0x7f050070;
    /* Google Sign-In button text style */
    public static final int common_google_signin_btn_text_light = 0x7f05006b;
    /**
     * The light default, disabled, focused and pressed variants follow the base light color, and
     * the dark set below mirrors them.
     */
    public static final int common_google_signin_btn_text_light_default = 0x7f05006c;
    public static final int common_google_signin_btn_text_light_disabled = 0x7f05006d;
    public static final int common_google_signin_btn_text_light_focused = 0x7f05006e;
    public static final int common_google_signin_btn_text_light_pressed = 0x7f05006f;
    public static final int common_google_signin_btn_text_dark = 0x7f050066;
    public static final int common_google_signin_btn_text_dark_default = 0x7f050067;
    public static final int common_google_signin_btn_text_dark_disabled = 0x7f050068;
    public static final int common_google_signin_btn_text_dark_focused = 0x7f050069;
    public static final int common_google_signin_btn_text_dark_pressed = 0x7f05006a;
}
