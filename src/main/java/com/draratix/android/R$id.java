/*
 * Maps view names to int ids that Android view lookups such as findViewById match against. Every
 * field is a non-final static int that is declared without a value and set in the static
 * initializer, so it holds its value from the first access to the class. Because the fields are
 * not final, other classes read them at run time rather than inlining the numbers when compiled.
 * Several names look alike but carry distinct values, so each lookup must use the exact id given
 * to its view.
 */
package com.draratix.android;

public final class R$id {
    /**
     * This id and draratix_full_screen_video_container have different values and do not find the
     * same view.
     */
    public static int fullScreenVideoContainer;
    /**
     * Distinct from draratix_header here and from the draratix_header layout in R$layout:
     * 2131296491, 2131296515 and 2131492913 are three different values.
     */
    public static int header_fragment;
    public static int draratix_browser_footer;
    public static int draratix_browser_header;
    public static int draratix_browser_layout;
    public static int draratix_browser_title;
    public static int draratix_close_button;
    public static int draratix_countdown;
    public static int draratix_custom_close;
    public static int draratix_editText;
    public static int draratix_errorView;
    public static int draratix_finish;
    public static int draratix_finish_chevron;
    public static int draratix_finish_container;
    public static int draratix_footer_fragment;
    public static int draratix_footer_text;
    public static int draratix_form_container;
    public static int draratix_full_screen_video_container;
    public static int draratix_header;
    public static int draratix_image_icon_1;
    public static int draratix_image_icon_2;
    public static int draratix_info_background;
    public static int draratix_navigate_back;
    public static int draratix_navigate_forward;
    public static int draratix_navigation_view;
    public static int draratix_next;
    public static int draratix_next_chevron;
    public static int draratix_next_container;
    public static int draratix_no_ad_title;
    public static int draratix_offer_container;
    public static int draratix_page_count;
    public static int draratix_primary_web_view;
    public static int draratix_progress;
    public static int draratix_progress_spinner;
    public static int draratix_root_layout;
    public static int draratix_scroller;
    public static int draratix_share_sheet;
    public static int draratix_submit_button;
    public static int draratix_title;
    /**
     * draratix_title, draratix_titleView and draratix_title_textview are three separate ids, so a
     * lookup with one does not find a view given another.
     */
    public static int draratix_titleView;
    public static int draratix_title_textview;
    public static int draratix_webtraffic;
    public static int draratix_webview;
    /**
     * Differs from draratix_offer_container (2131296845 against 2131296527), so a lookup with one
     * never matches a view given the other.
     */
    public static int offer_container;
    public static int page_count_line;
    /**
     * Not the same id as draratix_webtraffic (2131296993 against 2131296543), so the two cannot be
     * swapped in lookups.
     */
    public static int webtraffic_container;
    public static int webview_stub;

    /**
     * Instances carry no state, because every member is static, so callers use the class name
     * directly.
     */
    public R$id() {
    }

    static {
        // The JVM runs this block during class initialization, so no other class can read a field
        // before it is assigned.
        fullScreenVideoContainer = 2131296481;
        header_fragment = 2131296491;
        draratix_browser_footer = 2131296498;
        draratix_browser_header = 2131296499;
        draratix_browser_layout = 2131296500;
        draratix_browser_title = 2131296501;
        draratix_close_button = 2131296502;
        draratix_countdown = 2131296503;
        draratix_custom_close = 2131296504;
        draratix_editText = 2131296505;
        draratix_errorView = 2131296506;
        draratix_finish = 2131296507;
        draratix_finish_chevron = 2131296508;
        draratix_finish_container = 2131296509;
        // The values skip 2131296510 here, and also 2131296519, 2131296538 and 2131296540 to
        // 2131296542, so an id cannot be derived by adding one to its neighbor.
        draratix_footer_fragment = 2131296511;
        draratix_footer_text = 2131296512;
        draratix_form_container = 2131296513;
        draratix_full_screen_video_container = 2131296514;
        // This is a view id. R$layout.draratix_header shares the name but has a different value and
        // names a layout, so pass each to the matching API.
        draratix_header = 2131296515;
        draratix_image_icon_1 = 2131296516;
        draratix_image_icon_2 = 2131296517;
        draratix_info_background = 2131296518;
        draratix_navigate_back = 2131296520;
        draratix_navigate_forward = 2131296521;
        draratix_navigation_view = 2131296522;
        draratix_next = 2131296523;
        draratix_next_chevron = 2131296524;
        draratix_next_container = 2131296525;
        draratix_no_ad_title = 2131296526;
        draratix_offer_container = 2131296527;
        draratix_page_count = 2131296528;
        draratix_primary_web_view = 2131296529;
        draratix_progress = 2131296530;
        draratix_progress_spinner = 2131296531;
        draratix_root_layout = 2131296532;
        draratix_scroller = 2131296533;
        draratix_share_sheet = 2131296534;
        draratix_submit_button = 2131296535;
        draratix_title = 2131296536;
        draratix_titleView = 2131296537;
        draratix_title_textview = 2131296539;
        draratix_webtraffic = 2131296543;
        draratix_webview = 2131296544;
        offer_container = 2131296845;
        page_count_line = 2131296855;
        webtraffic_container = 2131296993;
        webview_stub = 2131296996;
    }
}
