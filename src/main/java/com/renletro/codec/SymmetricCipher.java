/*
 * Both directions share run, which builds a new Cipher on each call and wraps any
 * GeneralSecurityException as IllegalArgumentException.
 */
package com.renletro.codec;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The frame cipher that FrameCodec applies to what goes to and comes from the reader's server:
 * Blowfish (ECB, PKCS5 padding), which takes the key bytes as they are given.
 */
public class SymmetricCipher {

    public byte[] encrypt(byte[] data, byte[] key) {
        return run(Cipher.ENCRYPT_MODE, data, key);
    }

    public byte[] decrypt(byte[] data, byte[] key) {
        return run(Cipher.DECRYPT_MODE, data, key);
    }

    private static byte[] run(int mode, byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "Blowfish"));
            // PKCS5 padding fills data to Blowfish's 8-byte block, so 10 bytes encrypt to 16; on
            // decrypt, a wrong key or damaged data usually fails here.
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
