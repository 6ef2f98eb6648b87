/*
 * Holds string resource ids as static final int constants for lookups such as Context.getString.
 * Because they are constants, they are inlined into callers at compile time, so changing one means
 * recompiling every class that uses it. Each value must match the id the resource table gives the
 * string of the same name.
 */
package co.mellevel.lib.res;

public final class StringIds {

    public static final int app_name = 0x7f0e002f;
    /**
     * The name and description ids go together; both label the same connection-status entry.
     */
    public static final int channel_connection_status_description = 0x7f0e0035;
    public static final int channel_connection_status_name = 0x7f0e0036;
    public static final int session_ipv4string = 0x7f0e00d2;
    public static final int session_ipv6string = 0x7f0e00d3;
    /**
     * The state_ ids are consecutive and sorted by name, which says nothing about connection
     * order, so look each one up by its constant rather than by an offset from another.
     */
    public static final int state_auth = 0x7f0e00dc;
    public static final int state_connected = 0x7f0e00dd;
    public static final int state_connecting = 0x7f0e00de;
    public static final int state_disconnected = 0x7f0e00df;
    public static final int state_get_config = 0x7f0e00e0;
    public static final int state_starting = 0x7f0e00e1;
    public static final int state_wait = 0x7f0e00e2;
    public static final int status_bar_notification_info_overflow = 0x7f0e00e3;

    /* Google Play services strings */
    public static final int common_google_play_services_enable_button = 0x7f0e0054;
    /**
     * The enable, install and update groups each have a button, a text and a title id; give any
     * new group the same three.
     */
    public static final int common_google_play_services_enable_text = 0x7f0e0055;
    public static final int common_google_play_services_enable_title = 0x7f0e0056;
    public static final int common_google_play_services_install_button = 0x7f0e0057;
    public static final int common_google_play_services_install_text = 0x7f0e0058;
    public static final int common_google_play_services_install_title = 0x7f0e0059;
    public static final int common_google_play_services_notification_channel_name = 0x7f0e005a;
    public static final int common_google_play_services_notification_ticker = 0x7f0e005b;
    public static final int common_google_play_services_unknown_issue = 0x7f0e005c;
    public static final int common_google_play_services_unsupported_text = 0x7f0e005d;
    public static final int common_google_play_services_update_button = 0x7f0e005e;
    public static final int common_google_play_services_update_text = 0x7f0e005f;
    public static final int common_google_play_services_update_title = 0x7f0e0060;
    public static final int common_google_play_services_updating_text = 0x7f0e0061;
    public static final int common_google_play_services_wear_update_text = 0x7f0e0062;
    public static final int common_open_on_phone = 0x7f0e0063;
    public static final int common_signin_button_text = 0x7f0e0064;
    public static final int common_signin_button_text_long = 0x7f0e0065;
}
