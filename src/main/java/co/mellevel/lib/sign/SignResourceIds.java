/*
 * Gathers named int constants in one final holder class that has no behaviour or state, so the
 * only rules to keep are that every name is unique and every value fixed. Entries fall into
 * prefixed groups (abc_, com_facebook_, common_google_play_services_, libSign_, state_ and a few
 * single names) and are declared in ascending value order. Each field is a static final int set
 * from a literal, so javac inlines the value into any class that reads it, and a changed value
 * reaches a caller only after that caller is recompiled.
 */
package co.mellevel.lib.sign;

/**
 * The class declares no constructor, so the implicit public one exists, but an instance carries
 * nothing; read the constants through the class name.
 */
public final class SignResourceIds {
    /**
     * Within a run, values rise by one per line: 2131623936 here, then 2131623937 on the next
     * line, and so on through the abc_ group.
     */
    public static final int abc_action_bar_home_description = 2131623936;
    public static final int abc_action_bar_up_description = 2131623937;
    public static final int abc_action_menu_overflow_description = 2131623938;
    public static final int abc_action_mode_done = 2131623939;
    public static final int abc_activity_chooser_view_see_all = 2131623940;
    public static final int abc_activitychooserview_choose_application = 2131623941;
    public static final int abc_capital_off = 2131623942;
    public static final int abc_capital_on = 2131623943;
    /**
     * The twelve abc_font_family_ entries run consecutively from 2131623944 to 2131623955, so a
     * new value placed among them would collide with a neighbour's.
     */
    public static final int abc_font_family_body_1_material = 2131623944;
    public static final int abc_font_family_body_2_material = 2131623945;
    public static final int abc_font_family_button_material = 2131623946;
    public static final int abc_font_family_caption_material = 2131623947;
    public static final int abc_font_family_display_1_material = 2131623948;
    public static final int abc_font_family_display_2_material = 2131623949;
    public static final int abc_font_family_display_3_material = 2131623950;
    public static final int abc_font_family_display_4_material = 2131623951;
    public static final int abc_font_family_headline_material = 2131623952;
    public static final int abc_font_family_menu_material = 2131623953;
    public static final int abc_font_family_subhead_material = 2131623954;
    public static final int abc_font_family_title_material = 2131623955;
    /**
     * The shortcut label entries keep the one-step spacing from 2131623956 to 2131623965. The last
     * of them drops the menu_ part of the prefix but continues the same sequence.
     */
    public static final int abc_menu_alt_shortcut_label = 2131623956;
    public static final int abc_menu_ctrl_shortcut_label = 2131623957;
    public static final int abc_menu_delete_shortcut_label = 2131623958;
    public static final int abc_menu_enter_shortcut_label = 2131623959;
    public static final int abc_menu_function_shortcut_label = 2131623960;
    public static final int abc_menu_meta_shortcut_label = 2131623961;
    public static final int abc_menu_shift_shortcut_label = 2131623962;
    public static final int abc_menu_space_shortcut_label = 2131623963;
    public static final int abc_menu_sym_shortcut_label = 2131623964;
    public static final int abc_prepend_shortcut_label = 2131623965;
    /**
     * The search and share entries carry the sequence on to 2131623974, the last abc_ value.
     */
    public static final int abc_search_hint = 2131623966;
    public static final int abc_searchview_description_clear = 2131623967;
    public static final int abc_searchview_description_query = 2131623968;
    public static final int abc_searchview_description_search = 2131623969;
    public static final int abc_searchview_description_submit = 2131623970;
    public static final int abc_searchview_description_voice = 2131623971;
    public static final int abc_shareactionprovider_share_with = 2131623972;
    public static final int abc_shareactionprovider_share_with_application = 2131623973;
    public static final int abc_toolbar_collapse_description = 2131623974;
    /**
     * The values jump here: 2131623983 is nine above the previous 2131623974, so values are unique
     * and ordered but not contiguous across groups.
     */
    public static final int app_name = 2131623983;
    /**
     * The two channel_connection_status_ entries sit one apart, at 2131623989 and 2131623990.
     */
    public static final int channel_connection_status_description = 2131623989;
    public static final int channel_connection_status_name = 2131623990;
    /**
     * The com_facebook_ group runs from 2131623996 to 2131624019, in the same ascending order in
     * which the names are listed.
     */
    public static final int com_facebook_device_auth_instructions = 2131623996;
    public static final int com_facebook_image_download_unknown_error = 2131623997;
    public static final int com_facebook_internet_permission_error_message = 2131623998;
    public static final int com_facebook_internet_permission_error_title = 2131623999;
    public static final int com_facebook_like_button_liked = 2131624000;
    public static final int com_facebook_like_button_not_liked = 2131624001;
    public static final int com_facebook_loading = 2131624002;
    public static final int com_facebook_loginview_cancel_action = 2131624003;
    public static final int com_facebook_loginview_log_in_button = 2131624004;
    public static final int com_facebook_loginview_log_in_button_continue = 2131624005;
    public static final int com_facebook_loginview_log_in_button_long = 2131624006;
    public static final int com_facebook_loginview_log_out_action = 2131624007;
    public static final int com_facebook_loginview_log_out_button = 2131624008;
    public static final int com_facebook_loginview_logged_in_as = 2131624009;
    public static final int com_facebook_loginview_logged_in_using_facebook = 2131624010;

    public static final int com_facebook_send_button_text = 2131624012;
    public static final int com_facebook_share_button_text = 2131624013;
    public static final int com_facebook_smart_device_instructions = 2131624014;
    public static final int com_facebook_smart_device_instructions_or = 2131624015;
    public static final int com_facebook_smart_login_confirmation_cancel = 2131624016;
    public static final int com_facebook_smart_login_confirmation_continue_as = 2131624017;
    public static final int com_facebook_smart_login_confirmation_title = 2131624018;
    public static final int com_facebook_tooltip_default = 2131624019;
    /**
     * The common_google_play_services_ and common_ entries follow straight on, from 2131624020 to
     * 2131624037.
     */
    public static final int common_google_play_services_enable_button = 2131624020;
    public static final int common_google_play_services_enable_text = 2131624021;
    public static final int common_google_play_services_enable_title = 2131624022;
    public static final int common_google_play_services_install_button = 2131624023;
    public static final int common_google_play_services_install_text = 2131624024;
    public static final int common_google_play_services_install_title = 2131624025;
    public static final int common_google_play_services_notification_channel_name = 2131624026;
    public static final int common_google_play_services_notification_ticker = 2131624027;
    public static final int common_google_play_services_unknown_issue = 2131624028;
    public static final int common_google_play_services_unsupported_text = 2131624029;
    public static final int common_google_play_services_update_button = 2131624030;
    public static final int common_google_play_services_update_text = 2131624031;
    public static final int common_google_play_services_update_title = 2131624032;
    public static final int common_google_play_services_updating_text = 2131624033;
    public static final int common_google_play_services_wear_update_text = 2131624034;
    public static final int common_open_on_phone = 2131624035;
    public static final int common_signin_button_text = 2131624036;
    public static final int common_signin_button_text_long = 2131624037;
    /**
     * This entry is an int like every other field here, and its value 2131624086 stands apart from
     * both neighbouring groups.
     */
    public static final int google_sign_client_id = 2131624086;
    /**
     * The three libSign_ entries, 2131624094 to 2131624096, are the only ones that carry this
     * library's own prefix.
     */
    public static final int libSign_restoring = 2131624094;
    public static final int libSign_sign_in = 2131624095;
    public static final int libSign_sign_out = 2131624096;
    /**
     * search_menu_title and the two session_ entries form a short run from 2131624145 to
     * 2131624147.
     */
    public static final int search_menu_title = 2131624145;
    public static final int session_ipv4string = 2131624146;
    public static final int session_ipv6string = 2131624147;
    /**
     * The seven state_ entries run consecutively from 2131624156 to 2131624162, and their
     * alphabetical order here matches ascending value.
     */
    public static final int state_auth = 2131624156;
    public static final int state_connected = 2131624157;
    public static final int state_connecting = 2131624158;
    public static final int state_disconnected = 2131624159;
    public static final int state_get_config = 2131624160;
    public static final int state_starting = 2131624161;
    public static final int state_wait = 2131624162;
    /**
     * 2131624163 is the largest value in the class, so ascending order holds from the first field
     * through this one.
     */
    public static final int status_bar_notification_info_overflow = 2131624163;
}
