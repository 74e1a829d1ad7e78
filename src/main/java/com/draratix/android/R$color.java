/*
 * Color resource ids, held as non-final static ints and set when the class first loads.
 */
package com.draratix.android;

public final class R$color {
    public static int draratix_prequal_radio_button;
    public static int draratix_submit_red;

    public R$color() {
    }

    static {
        draratix_prequal_radio_button = 2131099766;
        draratix_submit_red = 2131099767;
    }
}
