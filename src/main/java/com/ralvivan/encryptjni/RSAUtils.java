/*
 * Declares native key-pair generation and private-key decryption from the SenterEncryption
 * library. The library is loaded the same way as in AESUtils: SdkDexManager's armeabi-v7a copy
 * first, then System.loadLibrary if that returns false.
 */
package com.ralvivan.encryptjni;

import cn.com.ralvivan.sdkupdate.SdkDexManager;

public  class RSAUtils {
	
	public  RSAUtils() {
		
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
	
	public  native byte[] genKeyPair();
	public  native byte[] decryptByPrivateKey(byte[] cipherText,int length);
	
}
