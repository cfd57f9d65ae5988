package com.renletro.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher of a decoded card record that the decode server sends (commands 0xF2, 0xF4, 0xF5):
 * AES in ECB mode with PKCS#5 padding under the account's access key (ManagerInfo.key, its UTF-8
 * bytes: 16, 24 or 32 of them).
 */
public class PayloadCipher {

    public byte[] decrypt(byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("记录解密失败", e);
        }
    }
}
