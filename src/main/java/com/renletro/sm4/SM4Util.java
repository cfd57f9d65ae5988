/*
 * Exposes native SM4 encryption and decryption loaded from a JNI library.
 */
package com.renletro.sm4;

public class SM4Util {


    static {
        System.loadLibrary("sm4-jni");
    }

    public native byte[]  sm4Encrypt(byte[] randompassword);

    public native byte[]  sm4Decrypt(byte[] src);
}
