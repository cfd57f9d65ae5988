/*
 * Adapts the platform's RSA Cipher to the BlockCipher interface. init builds a private or public
 * key from the modulus and exponent, then sets the cipher's direction; processBlock then runs one
 * block through it per call.
 */
package com.renletro.engines;

import com.renletro.cipher.BlockCipher;
import com.renletro.params.RsaKeyParams;

import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with PKCS#1 v1.5 padding, one block per call: a block of up to the key's byte length less 11
 * goes in, and one key-length block comes out (the reverse when decrypting).
 */
public class RsaEngine implements BlockCipher {
    private Cipher cipher;

    @Override
    public void init(boolean forEncryption, RsaKeyParams key) throws Exception {
        KeyFactory factory = KeyFactory.getInstance("RSA");
        Key rsaKey = key.isPrivate()
                ? factory.generatePrivate(new RSAPrivateKeySpec(key.getModulus(), key.getExponent()))
                : factory.generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getExponent()));
        cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // init must run before processBlock, because until then cipher is null.
        cipher.init(forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, rsaKey);
    }

    @Override
    public byte[] processBlock(byte[] in, int inOff, int len) throws Exception {
        // After doFinal the Cipher is back in its initialised state, so processBlock can be called
        // again and again after a single init.
        return cipher.doFinal(in, inOff, len);
    }
}
