/*
 * One drawable resource id, assigned in the static initializer when the class loads.
 */
package com.draratix.android;

public final class R$drawable {
    public static int draratix_close_button;

    public R$drawable() {
    }

    static {
        draratix_close_button = 2131230919;
    }
}
