/*
 * Two static conversions between bytes and hex text; no instance is ever made.
 */
package com.renletro.cordova.rwcard;

/** Hex text of APDUs and card answers: two upper-case digits a byte, no separators. */
public class HexDump {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private HexDump() {
    }

    public static String toHexString(byte[] array) {
        char[] buf = new char[array.length * 2];
        for (int i = 0; i < array.length; i++) {
            // The mask removes sign extension: 0xA5 shifts to 0xFA, which masks to A, giving "A5".
            buf[2 * i] = HEX_DIGITS[(array[i] >> 4) & 0x0F];
            buf[2 * i + 1] = HEX_DIGITS[array[i] & 0x0F];
        }
        return new String(buf);
    }

    public static byte[] hexStringToByteArray(String hex) {
        // An odd trailing digit is ignored, and a non-hex pair throws NumberFormatException; "FF"
        // parses to 255 and is stored as -1.
        int length = hex.length() / 2;
        byte[] buffer = new byte[length];
        for (int i = 0; i < length; i++) {
            buffer[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return buffer;
    }
}
