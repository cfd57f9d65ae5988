/*
 * A one-step helper that turns raw bytes into Base64 text using the rwcard Base64 class.
 */
package com.renletro.nfc;

import com.renletro.cordova.rwcard.Base64;

/** The text form of a card's raw record (IdentityCardZ.originalString): Base64. */
public class DataEncoder {

    public static String encode(byte[] data) {
        return Base64.encodeBytes(data);
    }
}
