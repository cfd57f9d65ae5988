/*
 * Delegates to the project's Base64, so white space is skipped and malformed text raises
 * IOException.
 */
package com.renletro.codec;

import com.renletro.cordova.rwcard.Base64;

import java.io.IOException;

/** The card photo of a decoded JSON record, which carries it as Base64 text. */
public class PictureDecoder {

    public static byte[] decode(String picture) throws IOException {
        return Base64.decode(picture);
    }
}
