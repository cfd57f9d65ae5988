/*
 * Contract only: init must come before processBlock, and each call handles len bytes of in,
 * starting at inOff.
 */
package com.renletro.cipher;

import com.renletro.params.RsaKeyParams;

/**
 * A cipher that works one block at a time, as RsaUtil drives it: init with the direction and key,
 * then processBlock for each block.
 */
public interface BlockCipher {
    void init(boolean forEncryption, RsaKeyParams key) throws Exception;

    byte[] processBlock(byte[] in, int inOff, int len) throws Exception;
}
