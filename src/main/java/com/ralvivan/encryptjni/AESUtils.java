/*
 * Declares native encrypt and decrypt methods backed by the SenterEncryption library. The static
 * block first tries SdkDexManager's armeabi-v7a copy and calls System.loadLibrary only when that
 * returns false.
 */
package com.ralvivan.encryptjni;

import cn.com.ralvivan.sdkupdate.SdkDexManager;

public class AESUtils {

	public AESUtils() {

	}

	static {

		try {
			if(!SdkDexManager.getInstance().loadNativeLib("armeabi-v7a", "SenterEncryption")) {
				System.loadLibrary("SenterEncryption");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}


	}

	public native byte[] encrypt(byte[] key, byte[] data, int length);

	public native byte[] decrypt(byte[] key, byte[] cipherText, int length);
}
