/*
 * One stateless method; any cipher failure reaches the caller as GeneralSecurityException.
 */
package com.renletro.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher of the result reports (ReaderUtil.reportResult): the text's UTF-8 bytes under AES
 * (ECB, PKCS#5 padding) with the access key's UTF-8 bytes, as Base64 without line breaks.
 */
public class Crypto {

    public static String encrypt(String text, String key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key's UTF-8 bytes must number 16, 24 or 32 or init throws; 20 text bytes pad to 32
        // and encode as 44 characters.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
