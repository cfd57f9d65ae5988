/*
 * android.util.Base64.DEFAULT accepts line breaks, and malformed text throws
 * IllegalArgumentException.
 */
package com.renletro.convert;

import android.util.Base64;

/**
 * Turns key text into its bytes: the text is Base64.
 */
public class StringCodec {
    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
