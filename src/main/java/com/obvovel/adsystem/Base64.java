package com.obvovel.adsystem;

import androidx.annotation.NonNull;

/**
 * Base64 text of bytes, on one line, as the server reads it.
 */
public class Base64 {
	@NonNull
	public static String encode(@NonNull byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
