/*
 * Checks RsaUtil.processBlocks against the JDK's RSA: the public half of a fresh 1024-bit pair
 * goes in as base64 key text, and the private half must open the output block by block back to the
 * input.
 */
package com.renletro.rsa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class RsaUtilTest {
    /** 300 bytes under a 1024-bit key go as blocks of 117, 117 and 66, each one 128-byte block out. */
    @Test
    public void dataIsSplitIntoPaddedBlocksUnderTheKeyText() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        RSAPublicKey publicKey = (RSAPublicKey) pair.getPublic();
        ByteArrayOutputStream keyBytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(keyBytes);
        // The key text is each part's length as a 4-byte big-endian int, then its two's-complement
        // bytes, modulus first.
        for (BigInteger part : new BigInteger[] {publicKey.getModulus(), publicKey.getPublicExponent()}) {
            out.writeInt(part.toByteArray().length);
            out.write(part.toByteArray());
        }
        byte[] data = new byte[300];
        Arrays.fill(data, (byte) 7);

        byte[] sealed = RsaUtil.processBlocks(data, Base64.encodeToString(keyBytes.toByteArray(), Base64.NO_WRAP), 1024);

        // PKCS#1 v1.5 padding costs 11 bytes, so a 128-byte block carries at most 117 bytes of
        // data, and 300 bytes need three blocks.
        assertEquals(3 * 128, sealed.length);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        ByteArrayOutputStream opened = new ByteArrayOutputStream();
        for (int i = 0; i < 3; i++) {
            // Each slice is decrypted on its own, which only works if every block was padded and
            // encrypted separately.
            opened.write(cipher.doFinal(sealed, i * 128, 128));
        }
        assertArrayEquals(data, opened.toByteArray());
    }
}
