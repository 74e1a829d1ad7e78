package com.draratix.android;

/**
 * Layout resource ids for inflation. draratix_header here is a layout, unlike the view id of the
 * same name in R$id.
 */
public final class R$layout {
    public static int draratix_browser;
    public static int draratix_edit_text_with_error;
    public static int draratix_footer;
    public static int draratix_header;
    public static int draratix_no_ad;
    public static int draratix_page_count_indicator;
    public static int draratix_prequal_layout;
    public static int draratix_web_traffic;

    public R$layout() {
    }

    static {
        draratix_browser = 2131492908;
        draratix_edit_text_with_error = 2131492911;
        draratix_footer = 2131492912;
        draratix_header = 2131492913;
        draratix_no_ad = 2131492916;
        draratix_page_count_indicator = 2131492917;
        draratix_prequal_layout = 2131492918;
        draratix_web_traffic = 2131492919;
    }
}
