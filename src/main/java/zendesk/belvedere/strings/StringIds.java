/*
 * Holds int ids for string resources as public static final fields, for callers to pass wherever a
 * string resource id is expected. Most fields are constant variables set in their declarations, so
 * the compiler copies their values into any class that reads them. The thirteen belvedere fields
 * declared without initializers are blank finals, which the static block assigns once. A reader
 * fetches those from this class at run time, and the first such read runs that block. Field names
 * are in alphabetical order and the values rise with them, so no two fields share an id.
 */
package zendesk.belvedere.strings;

/**
 * String resource ids used by the library.
 */
public final class StringIds {

    /**
     * The abc_ ids form one unbroken run from 2131755012 to 2131755038, one id per field in name
     * order: 2131755038 minus 2131755012 plus 1 gives 27, matching the 27 abc_ fields.
     */
    public static final int abc_action_bar_home_description = 2131755012;
    public static final int abc_action_bar_up_description = 2131755013;
    public static final int abc_action_menu_overflow_description = 2131755014;
    public static final int abc_action_mode_done = 2131755015;
    public static final int abc_activity_chooser_view_see_all = 2131755016;
    public static final int abc_activitychooserview_choose_application = 2131755017;
    public static final int abc_capital_off = 2131755018;
    public static final int abc_capital_on = 2131755019;
    public static final int abc_menu_alt_shortcut_label = 2131755020;
    public static final int abc_menu_ctrl_shortcut_label = 2131755021;
    public static final int abc_menu_delete_shortcut_label = 2131755022;
    public static final int abc_menu_enter_shortcut_label = 2131755023;
    public static final int abc_menu_function_shortcut_label = 2131755024;
    public static final int abc_menu_meta_shortcut_label = 2131755025;
    public static final int abc_menu_shift_shortcut_label = 2131755026;
    public static final int abc_menu_space_shortcut_label = 2131755027;
    public static final int abc_menu_sym_shortcut_label = 2131755028;
    public static final int abc_prepend_shortcut_label = 2131755029;
    public static final int abc_search_hint = 2131755030;
    public static final int abc_searchview_description_clear = 2131755031;
    public static final int abc_searchview_description_query = 2131755032;
    public static final int abc_searchview_description_search = 2131755033;
    public static final int abc_searchview_description_submit = 2131755034;
    public static final int abc_searchview_description_voice = 2131755035;
    public static final int abc_shareactionprovider_share_with = 2131755036;
    public static final int abc_shareactionprovider_share_with_application = 2131755037;
    public static final int abc_toolbar_collapse_description = 2131755038;
    /**
     * After the abc_ run the ids jump from 2131755038 to 2131755058, so fields that are neighbours
     * by name do not always hold adjacent ids.
     */
    public static final int appbar_scrolling_view_behavior = 2131755058;
    /**
     * The belvedere ids fill 2131755071 through 2131755087 with no gap, seventeen ids in all. Only
     * four are set in their declarations: these two, sdk_fpa_suffix_v2 and
     * stream_item_camera_tile_desc. The other thirteen come from the static block.
     */
    public static final int belvedere_dialog_camera = 2131755071;
    public static final int belvedere_dialog_gallery = 2131755072;
    /**
     * Declared without an initializer, so this is a blank final rather than a compile-time
     * constant. It cannot serve as a switch case label, and its value, 2131755073, is read from
     * this class instead of being copied into callers.
     */
    public static final int belvedere_fam_desc_collapse_fam;
    public static final int belvedere_fam_desc_expand_fam;
    public static final int belvedere_fam_desc_open_gallery;
    public static final int belvedere_fam_desc_open_google_photos;
    public static final int belvedere_image_stream_file_too_large;
    public static final int belvedere_image_stream_title;
    public static final int belvedere_image_stream_unknown_app;
    public static final int belvedere_permissions_denied;
    /**
     * Set in its declaration, unlike the belvedere fields around it, so this value is inlined into
     * compiled callers. Changing it means recompiling every class that reads it.
     */
    public static final int belvedere_sdk_fpa_suffix_v2 = 2131755081;
    public static final int belvedere_stream_item_camera_tile_desc = 2131755082;
    /**
     * Another blank final, whose value 2131755083 follows 2131755082 from the field just above and
     * keeps the belvedere run unbroken.
     */
    public static final int belvedere_stream_item_select_file_desc;
    public static final int belvedere_stream_item_select_image_desc;
    public static final int belvedere_stream_item_unselect_file_desc;
    public static final int belvedere_stream_item_unselect_image_desc;
    public static final int belvedere_toolbar_desc_collapse;
    /**
     * From here to the end, every field is again a constant variable with its id written in the
     * declaration.
     */
    public static final int bottom_sheet_behavior = 2131755092;
    public static final int character_counter_content_description = 2131755117;
    public static final int character_counter_overflowed_content_description = 2131755118;
    public static final int character_counter_pattern = 2131755119;
    public static final int chip_text = 2131755122;
    public static final int clear_text_end_icon_content_description = 2131755124;
    public static final int error_icon_content_description = 2131755283;
    public static final int exposed_dropdown_menu_content_description = 2131755309;
    public static final int fab_transformation_scrim_behavior = 2131755310;
    public static final int fab_transformation_sheet_behavior = 2131755311;
    public static final int hide_bottom_view_on_scroll_behavior = 2131755463;
    public static final int icon_content_description = 2131755473;
    public static final int item_view_role_description = 2131755499;
    public static final int material_slider_range_end = 2131755553;
    public static final int material_slider_range_start = 2131755554;
    /**
     * The mtrl_ ids run unbroken from 2131755583 to 2131755617, thirty-five fields with one id
     * each.
     */
    public static final int mtrl_badge_numberless_content_description = 2131755583;
    public static final int mtrl_chip_close_icon_content_description = 2131755584;
    public static final int mtrl_exceed_max_badge_number_content_description = 2131755585;
    public static final int mtrl_exceed_max_badge_number_suffix = 2131755586;
    public static final int mtrl_picker_a11y_next_month = 2131755587;
    public static final int mtrl_picker_a11y_prev_month = 2131755588;
    public static final int mtrl_picker_announce_current_selection = 2131755589;
    public static final int mtrl_picker_cancel = 2131755590;
    public static final int mtrl_picker_confirm = 2131755591;
    public static final int mtrl_picker_date_header_selected = 2131755592;
    public static final int mtrl_picker_date_header_title = 2131755593;
    public static final int mtrl_picker_date_header_unselected = 2131755594;
    public static final int mtrl_picker_day_of_week_column_header = 2131755595;
    public static final int mtrl_picker_invalid_format = 2131755596;
    public static final int mtrl_picker_invalid_format_example = 2131755597;
    public static final int mtrl_picker_invalid_format_use = 2131755598;
    public static final int mtrl_picker_invalid_range = 2131755599;
    public static final int mtrl_picker_navigate_to_year_description = 2131755600;
    public static final int mtrl_picker_out_of_range = 2131755601;
    public static final int mtrl_picker_range_header_only_end_selected = 2131755602;
    public static final int mtrl_picker_range_header_only_start_selected = 2131755603;
    public static final int mtrl_picker_range_header_selected = 2131755604;
    public static final int mtrl_picker_range_header_title = 2131755605;
    public static final int mtrl_picker_range_header_unselected = 2131755606;
    public static final int mtrl_picker_save = 2131755607;
    public static final int mtrl_picker_text_input_date_hint = 2131755608;
    public static final int mtrl_picker_text_input_date_range_end_hint = 2131755609;
    public static final int mtrl_picker_text_input_date_range_start_hint = 2131755610;
    public static final int mtrl_picker_text_input_day_abbr = 2131755611;
    public static final int mtrl_picker_text_input_month_abbr = 2131755612;
    public static final int mtrl_picker_text_input_year_abbr = 2131755613;
    public static final int mtrl_picker_toggle_to_calendar_input_mode = 2131755614;
    public static final int mtrl_picker_toggle_to_day_selection = 2131755615;
    public static final int mtrl_picker_toggle_to_text_input_mode = 2131755616;
    public static final int mtrl_picker_toggle_to_year_selection = 2131755617;
    /**
     * The password and path fields take the five ids 2131755642 through 2131755646 in a row.
     */
    public static final int password_toggle_content_description = 2131755642;
    public static final int path_password_eye = 2131755643;
    public static final int path_password_eye_mask_strike_through = 2131755644;
    public static final int path_password_eye_mask_visible = 2131755645;
    public static final int path_password_strike_through = 2131755646;
    public static final int search_menu_title = 2131755729;
    /**
     * Holds the largest id in the class, since ordering by name puts status_ last.
     */
    public static final int status_bar_notification_info_overflow = 2131755788;

    // These ids are assigned at class initialization rather than as compile-time constants.
    static {
        // Each blank final declared above must be assigned exactly once here, and the compiler
        // rejects the class if one is skipped or assigned twice. These assignments run once, when
        // the class is first initialized, for example on the first read of any of these thirteen
        // fields.
        belvedere_fam_desc_collapse_fam = 2131755073;
        belvedere_fam_desc_expand_fam = 2131755074;
        belvedere_fam_desc_open_gallery = 2131755075;
        belvedere_fam_desc_open_google_photos = 2131755076;
        belvedere_image_stream_file_too_large = 2131755077;
        belvedere_image_stream_title = 2131755078;
        belvedere_image_stream_unknown_app = 2131755079;
        belvedere_permissions_denied = 2131755080;
        belvedere_stream_item_select_file_desc = 2131755083;
        belvedere_stream_item_select_image_desc = 2131755084;
        belvedere_stream_item_unselect_file_desc = 2131755085;
        belvedere_stream_item_unselect_image_desc = 2131755086;
        // This last assignment, 2131755087, closes the belvedere run just below
        // bottom_sheet_behavior at 2131755092.
        belvedere_toolbar_desc_collapse = 2131755087;
    }
}
