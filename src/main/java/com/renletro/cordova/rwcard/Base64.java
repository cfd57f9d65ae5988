/*
 * Wraps java.util.Base64's basic codec, so encoded text has no line breaks and decoding rejects
 * URL-safe characters.
 */
package com.renletro.cordova.rwcard;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Base64 text for the plugins' card pictures and ciphertexts (RwCard, OTGRwCard, NFCReaderPlugin,
 * SM4codePlugin, WangposPlugin).
 */
public class Base64 {

    private Base64() {
    }

    public static String encodeBytes(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    /** Decodes Base64 text; white space (line breaks) is skipped. */
    public static byte[] decode(String s) throws IOException {
        try {
            // Stripping white space first lets line-wrapped input through, which the basic decoder
            // would otherwise reject.
            return java.util.Base64.getDecoder().decode(s.replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            throw new IOException("bad Base64 input: " + e.getMessage(), e);
        }
    }

    public static byte[] decode(byte[] source) throws IOException {
        // The bytes are read as US-ASCII, since Base64 text uses only ASCII characters.
        return decode(new String(source, StandardCharsets.US_ASCII));
    }
}
