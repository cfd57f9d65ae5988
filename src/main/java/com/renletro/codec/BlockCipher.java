/*
 * Holds no state: each call builds its own Cipher, and ENCRYPT selects encryption while any other
 * mode value decrypts.
 */
package com.renletro.codec;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher of the card blocks between NfcIdCardReader and the decode server: AES in ECB mode
 * without padding, over whole 16-byte blocks. The card's replies are encrypted on their way to the
 * server (mode 1) and the server's commands decrypted on their way to the card (mode 0).
 */
public class BlockCipher {

    public static final int DECRYPT = 0;
    public static final int ENCRYPT = 1;

    /** Runs the first length bytes of in (a multiple of 16) through the cipher into out. */
    public void crypt(byte[] in, int length, byte[] key, byte[] out, int mode) {
        try {
            // Without padding, the call fails on a length that is not a multiple of 16, a key that
            // is not 16, 24 or 32 bytes, or an out shorter than length; the failure comes back as
            // IllegalArgumentException.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode == ENCRYPT ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            cipher.doFinal(in, 0, length, out, 0);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
