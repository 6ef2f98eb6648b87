/*
 * Holds the int IDs that the feedback screens look up as string resources through
 * Context.getString, grouped by name prefix. Most fields are constant expressions, while ten are
 * blank finals assigned in the static block, so the two kinds behave differently when other
 * classes read them. Every value here is distinct, and the values rise in the same order as the
 * fields, including those set in the static block.
 */
package co.mellevel.lib.feedback;

/**
 * Only static int fields; nothing here needs or creates an instance.
 */
public final class StringResources {
    /**
     * A field with a constant initializer like this is a constant variable under Java rules, so
     * classes that read it copy the value in when they are built; changing a value here means
     * rebuilding every class that uses it, and such fields may serve as switch case labels.
     */
    public final static int abc_action_bar_home_description = 2131623936;
    public final static int abc_action_bar_up_description = 2131623937;
    public final static int abc_action_menu_overflow_description = 2131623938;
    public final static int abc_action_mode_done = 2131623939;
    public final static int abc_activity_chooser_view_see_all = 2131623940;
    public final static int abc_activitychooserview_choose_application = 2131623941;
    public final static int abc_capital_off = 2131623942;
    public final static int abc_capital_on = 2131623943;
    public final static int abc_font_family_body_1_material = 2131623944;
    public final static int abc_font_family_body_2_material = 2131623945;
    public final static int abc_font_family_button_material = 2131623946;
    public final static int abc_font_family_caption_material = 2131623947;
    public final static int abc_font_family_display_1_material = 2131623948;
    public final static int abc_font_family_display_2_material = 2131623949;
    public final static int abc_font_family_display_3_material = 2131623950;
    public final static int abc_font_family_display_4_material = 2131623951;
    public final static int abc_font_family_headline_material = 2131623952;
    public final static int abc_font_family_menu_material = 2131623953;
    public final static int abc_font_family_subhead_material = 2131623954;
    public final static int abc_font_family_title_material = 2131623955;
    public final static int abc_menu_alt_shortcut_label = 2131623956;
    public final static int abc_menu_ctrl_shortcut_label = 2131623957;
    public final static int abc_menu_delete_shortcut_label = 2131623958;
    public final static int abc_menu_enter_shortcut_label = 2131623959;
    public final static int abc_menu_function_shortcut_label = 2131623960;
    public final static int abc_menu_meta_shortcut_label = 2131623961;
    public final static int abc_menu_shift_shortcut_label = 2131623962;
    public final static int abc_menu_space_shortcut_label = 2131623963;
    public final static int abc_menu_sym_shortcut_label = 2131623964;
    public final static int abc_prepend_shortcut_label = 2131623965;
    public final static int abc_search_hint = 2131623966;
    public final static int abc_searchview_description_clear = 2131623967;
    public final static int abc_searchview_description_query = 2131623968;
    public final static int abc_searchview_description_search = 2131623969;
    public final static int abc_searchview_description_submit = 2131623970;
    public final static int abc_searchview_description_voice = 2131623971;
    public final static int abc_shareactionprovider_share_with = 2131623972;
    public final static int abc_shareactionprovider_share_with_application = 2131623973;
    public final static int abc_toolbar_collapse_description = 2131623974;
    /**
     * Blank final, assigned once in the static block below; since it is not a constant expression,
     * readers fetch it at run time, which triggers this class's initialization on first use, and
     * it cannot be used as a switch case label.
     */
    public final static int ac_fb_format_email_content;
    public final static int ac_fb_more_faq = 2131623977;
    public final static int ac_fb_write_problem = 2131623978;
    public final static int ac_feedback_title;
    public final static int app_name;
    public final static int common_google_play_services_enable_button = 2131624020;
    public final static int common_google_play_services_enable_text = 2131624021;
    public final static int common_google_play_services_enable_title = 2131624022;
    public final static int common_google_play_services_install_button = 2131624023;
    public final static int common_google_play_services_install_text = 2131624024;
    public final static int common_google_play_services_install_title = 2131624025;
    public final static int common_google_play_services_notification_channel_name = 2131624026;
    public final static int common_google_play_services_notification_ticker = 2131624027;
    public final static int common_google_play_services_unknown_issue = 2131624028;
    public final static int common_google_play_services_unsupported_text = 2131624029;
    public final static int common_google_play_services_update_button = 2131624030;
    public final static int common_google_play_services_update_text = 2131624031;
    public final static int common_google_play_services_update_title = 2131624032;
    public final static int common_google_play_services_updating_text = 2131624033;
    public final static int common_google_play_services_wear_update_text = 2131624034;
    public final static int common_open_on_phone = 2131624035;
    public final static int common_signin_button_text = 2131624036;
    public final static int common_signin_button_text_long = 2131624037;
    public final static int fb_ac_desc = 2131624059;
    public final static int fb_choose_question;
    public final static int fb_contact_us;
    public final static int fb_contact_us_item;
    public final static int fb_fill_email;
    public final static int fb_text_email = 2131624065;
    public final static int fb_text_faq;
    public final static int fb_text_optional = 2131624067;
    public final static int fb_text_problem = 2131624068;
    public final static int fb_text_required;
    public final static int fb_text_send = 2131624070;
    public final static int fb_text_send_mail = 2131624071;
    public final static int fb_text_subject = 2131624072;
    public final static int fb_text_subject_hint = 2131624073;
    public final static int fb_text_submit = 2131624074;
    public final static int fb_text_success = 2131624075;
    public final static int fb_wrong_format_email;
    public final static int search_menu_title = 2131624145;
    public final static int status_bar_notification_info_overflow = 2131624163;

    static {
        // Used by ContactClickListener as a format string with one argument, the body built by
        // DeviceInfo.buildDebugInfo; if the text had no placeholder, the extra argument would
        // be ignored and the body dropped.
        ac_fb_format_email_content = 2131623976;
        ac_feedback_title = 2131623979;
        app_name = 2131623983;
        fb_choose_question = 2131624060;
        // FeedbackAdapter.FooterHolder searches this text for fb_contact_us_item and styles the
        // match as a link, so the second string has to appear verbatim inside the first in every
        // translation; otherwise the footer shows plain text with no click handler.
        fb_contact_us = 2131624061;
        fb_contact_us_item = 2131624062;
        fb_fill_email = 2131624063;
        fb_text_faq = 2131624066;
        // Set as the footer email field's hint when the adapter is built with email_required true.
        fb_text_required = 2131624069;
        fb_wrong_format_email = 2131624076;
    }
}
