/*
 * String resource ids; pass one to a resource lookup such as getString to obtain the localized
 * text it names.
 */
package com.draratix.android;

public final class R$string {
    public static int draratix_MSG_PLEASE_FILL_IN_ALL_FIELDS;
    public static int draratix_MSG_PLEASE_WAIT;
    public static int draratix_cancel;
    public static int draratix_gaid_fallback;
    public static int draratix_ok;
    public static int draratix_saved_image;
    public static int draratix_unable_to_save_image;

    public R$string() {
    }

    static {
        // Non-final, so callers read this value at run time rather than inlining the number.
        draratix_MSG_PLEASE_FILL_IN_ALL_FIELDS = 2131755188;
        draratix_MSG_PLEASE_WAIT = 2131755189;
        draratix_cancel = 2131755192;
        draratix_gaid_fallback = 2131755196;
        draratix_ok = 2131755202;
        draratix_saved_image = 2131755203;
        draratix_unable_to_save_image = 2131755205;
    }
}
