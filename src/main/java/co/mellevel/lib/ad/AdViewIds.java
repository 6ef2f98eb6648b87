/*
 * Named int constants with no methods or state, so code can refer to an identifier by name instead
 * of writing the raw number. Each value here is distinct, so no two names resolve to the same
 * identifier.
 */
package co.mellevel.lib.ad;

/**
 * Every field is public static final with a constant initializer, which makes it a compile-time
 * constant. The Java compiler copies the number into each class that reads it, so a changed value
 * here reaches those classes only after they are recompiled. Being constants, the fields can also
 * serve as case labels in a switch over an int.
 */
public final class AdViewIds {

    /**
     * Fields are ordered by name, not by value, and the values leave gaps. For example, action0 is
     * 2131230730 while action_bar is 2131230734. So no id can be computed from its neighbour or
     * reached by stepping through a range.
     */
    public static final int action0 = 2131230730;

    public static final int action_bar = 2131230734;

    public static final int action_bar_activity_content = 2131230735;

    public static final int action_bar_container = 2131230736;

    public static final int action_bar_root = 2131230737;

    public static final int action_bar_spinner = 2131230738;

    public static final int action_bar_subtitle = 2131230739;

    public static final int action_bar_title = 2131230740;

    public static final int action_container = 2131230741;

    public static final int action_context_bar = 2131230742;

    public static final int action_divider = 2131230743;

    public static final int action_image = 2131230745;

    public static final int action_menu_divider = 2131230746;

    public static final int action_menu_presenter = 2131230747;

    public static final int action_mode_bar = 2131230748;

    public static final int action_mode_bar_stub = 2131230749;

    public static final int action_mode_close_button = 2131230750;

    public static final int action_text = 2131230751;

    public static final int actions = 2131230753;

    public static final int activity_chooser_view_content = 2131230754;

    /**
     * From adBadgeImgView to admobRootView the values span 2131230755 to 2131230769 but are not
     * ascending. add at 2131230766 precedes adImageView at 2131230757, and adjust_width at
     * 2131230768 precedes ad_body at 2131230759. Outside this block each value is larger than the
     * one above it. The ad-named ids share this band with add, adjust_height and adjust_width, so
     * a numeric range test cannot single out the ad-named entries.
     */
    public static final int adBadgeImgView = 2131230755;

    public static final int add = 2131230766;

    public static final int adImageView = 2131230757;

    public static final int adjust_height = 2131230767;

    public static final int adjust_width = 2131230768;

    public static final int ad_body = 2131230759;

    public static final int ad_call_to_action = 2131230760;

    public static final int ad_headline = 2131230761;

    public static final int ad_icon = 2131230762;

    public static final int ad_image = 2131230763;

    public static final int ad_stars = 2131230764;

    public static final int admobRootView = 2131230769;

    public static final int alertTitle = 2131230770;

    public static final int async = 2131230774;

    public static final int auto = 2131230775;

    public static final int blocking = 2131230779;

    /**
     * Direction-style names such as bottom, center, end, left, right, start and top share the same
     * int space as the view-style names, so a value alone does not tell which kind of name it came
     * from.
     */
    public static final int bottom = 2131230780;

    public static final int browser_actions_header_text = 2131230782;

    public static final int browser_actions_menu_item_icon = 2131230783;

    public static final int browser_actions_menu_item_text = 2131230784;

    public static final int browser_actions_menu_items = 2131230785;

    public static final int browser_actions_menu_view = 2131230786;

    public static final int button = 2131230788;

    public static final int buttonPanel = 2131230789;

    public static final int cancel_action = 2131230791;

    public static final int center = 2131230795;

    public static final int checkbox = 2131230799;

    public static final int chronometer = 2131230801;

    public static final int closeAdImageView = 2131230804;

    public static final int content = 2131230825;

    public static final int contentPanel = 2131230826;

    public static final int custom = 2131230830;

    public static final int customPanel = 2131230831;

    public static final int dark = 2131230832;

    public static final int decor_content_parent = 2131230833;

    public static final int default_activity_button = 2131230834;

    public static final int edit_query = 2131230853;

    public static final int end = 2131230854;

    public static final int end_padder = 2131230855;

    public static final int expand_activities_button = 2131230861;

    public static final int expanded_menu = 2131230862;

    public static final int forever = 2131230875;

    /**
     * This field and the tag_-prefixed ones further down are plain ints like every other entry.
     * Nothing in this class marks one constant as a tag key and another as a view id, so callers
     * must pick the right name.
     */
    public static final int glide_custom_view_target_tag = 2131230878;

    public static final int group_divider = 2131230881;

    public static final int home = 2131230885;

    public static final int homeAdContainer = 2131230886;

    public static final int icon = 2131230888;

    public static final int icon_group = 2131230889;

    public static final int icon_only = 2131230890;

    public static final int image = 2131230892;

    public static final int imageViewAdIcon = 2131230893;

    public static final int imageViewAdPic = 2131230894;

    public static final int imageViewAdPicShadow = 2131230895;

    public static final int info = 2131230897;

    public static final int italic = 2131230900;

    public static final int item_touch_helper_previous_elevation = 2131230901;

    public static final int left = 2131230951;

    public static final int light = 2131230953;

    public static final int line1 = 2131230954;

    public static final int line3 = 2131230955;

    public static final int listMode = 2131230956;

    public static final int list_item = 2131230958;

    public static final int mediaView = 2131230965;

    public static final int media_actions = 2131230966;

    public static final int message = 2131230968;

    public static final int mopubPrivacyIcon = 2131230971;

    public static final int multiply = 2131230974;

    public static final int none = 2131230979;

    public static final int normal = 2131230980;

    public static final int notification_background = 2131230981;

    public static final int notification_main_column = 2131230982;

    public static final int notification_main_column_container = 2131230983;

    public static final int parentPanel = 2131230991;

    public static final int progressForwarding = 2131230997;

    public static final int progress_circular = 2131231000;

    public static final int progress_horizontal = 2131231001;

    public static final int radio = 2131231002;

    public static final int right = 2131231025;

    public static final int right_icon = 2131231027;

    public static final int right_side = 2131231028;

    public static final int screen = 2131231035;

    public static final int scrollIndicatorDown = 2131231037;

    public static final int scrollIndicatorUp = 2131231038;

    public static final int scrollView = 2131231039;

    public static final int search_badge = 2131231041;

    public static final int search_bar = 2131231042;

    public static final int search_button = 2131231043;

    public static final int search_close_btn = 2131231044;

    public static final int search_edit_frame = 2131231045;

    public static final int search_go_btn = 2131231046;

    public static final int search_mag_icon = 2131231047;

    public static final int search_plate = 2131231048;

    public static final int search_src_text = 2131231049;

    public static final int search_voice_btn = 2131231050;

    public static final int select_dialog_listview = 2131231051;

    public static final int shortcut = 2131231057;

    public static final int spacer = 2131231075;

    public static final int split_action_bar = 2131231077;

    public static final int src_atop = 2131231080;

    public static final int src_in = 2131231081;

    public static final int src_over = 2131231082;

    public static final int standard = 2131231083;

    public static final int start = 2131231084;

    public static final int status_bar_latest_event_content = 2131231085;

    public static final int submenuarrow = 2131231091;

    public static final int submit_area = 2131231092;

    public static final int tabMode = 2131231093;

    public static final int tag_transition_group = 2131231094;

    public static final int tag_unhandled_key_event_manager = 2131231095;

    public static final int tag_unhandled_key_listeners = 2131231096;

    public static final int text = 2131231097;

    public static final int text2 = 2131231098;

    public static final int textSpacerNoButtons = 2131231099;

    public static final int textSpacerNoTitle = 2131231100;

    public static final int textViewAction = 2131231102;

    public static final int textViewAppDesc = 2131231103;

    public static final int textViewAppName = 2131231104;

    public static final int time = 2131231109;

    public static final int title = 2131231110;

    public static final int titleDividerNoCustom = 2131231111;

    public static final int title_template = 2131231112;

    public static final int toolbar = 2131231113;

    public static final int top = 2131231114;

    public static final int topPanel = 2131231115;

    public static final int uniform = 2131231159;

    public static final int up = 2131231162;

    public static final int wide = 2131231182;

    /**
     * wrap_content holds the largest value, 2131231185, and action0 the smallest, 2131230730, so
     * every constant here lies within that 455-wide span.
     */
    public static final int wrap_content = 2131231185;
}
