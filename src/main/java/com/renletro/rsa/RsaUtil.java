/*
 * Runs data through RsaEngine chunk by chunk with a key decoded from a string. parseKey decodes
 * the string with StringCodec, then reads two length-prefixed big integers, n then e, into
 * RsaKeyParams. processBlocks cuts the data into chunks sized from the blocksize argument, runs
 * each chunk through an engine initialised with true, and joins the outputs in order. A null key
 * returns the data unchanged.
 */
package com.renletro.rsa;

import com.renletro.cipher.BlockCipher;
import com.renletro.engines.RsaEngine;
import com.renletro.params.RsaKeyParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.math.BigInteger;

public class RsaUtil {
    public static int blockSize = 128;
    
    private static RsaKeyParams readKey(InputStream inStream) throws Exception {
        BigInteger n = null;
        BigInteger e = null;
        DataInputStream input = new DataInputStream(inStream);
        n = readBigInteger(input);
        e = readBigInteger(input);
        return new RsaKeyParams(false, n, e);
    }
    
    public static RsaKeyParams parseKey(String keyContent) throws Exception {
        return readKey(new ByteArrayInputStream(com.renletro.convert.StringCodec.decode(keyContent)));
    }
    
    private static BigInteger readBigInteger(DataInputStream input) throws Exception {
        BigInteger n = null;
        // readInt takes a four-byte big-endian length, and that many bytes are then read as a
        // two's-complement big-endian integer.
        int length = input.readInt();
        byte[] b = new byte[length];
        input.readFully(b);
        n = new BigInteger(b);
        return n;
    }

    private static byte[] processBlocks(byte[] data, RsaKeyParams key, int blocksize) throws Exception {
        if(key != null) {
            BlockCipher engine = new RsaEngine();
            engine.init(true, key);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[][] inblocks = splitBlocks(data, blocksize);
            
            for(int index = 0; index < inblocks.length; ++index) {
                byte[] inblock = inblocks[index];
                // Each chunk is processed separately and its output appended in chunk order.
                byte[] ret = engine.processBlock(inblock, 0, inblock.length);
                bout.write(ret);
            }
            
            return bout.toByteArray();
        } else {
            // Without a key, the input array itself is returned.
            return data;
        }
    }
    
    public static byte[] processBlocks(byte[] data, String keyContent, int blocksize) throws Exception {
        return processBlocks(data, parseKey(keyContent), blocksize);
    }
    
    private static byte[][] splitBlocks(byte[] data, int blocksize) {
        // usable input bytes per block for a key of blocksize bits
        int blockLength = blocksize % 8 == 0 ? blocksize/8 - 11 : blocksize/8 - 10;
        // For blocksize 1024 the chunk is 128-11 = 117 bytes, so 300 bytes give 2 full chunks plus
        // 66 left over, three chunks in all. For 1020 it is 127-10 = 117. Empty data gives no
        // chunks and an empty result.
        int fullBlocks = data.length / blockLength;
        int remainder = data.length % blockLength;
        int extra = remainder == 0 ? 0 : 1;
        byte[][] outputArray = new byte[fullBlocks + extra][];

        for(int i = 0; i < outputArray.length; ++i) {
            // Only the last chunk is shorter, and only when the length does not divide evenly.
            outputArray[i] = i == outputArray.length - 1 && remainder != 0 ? new byte[remainder] : new byte[blockLength];
            System.arraycopy(data, i * blockLength, outputArray[i], 0, outputArray[i].length);
        }

        return outputArray;
    }
}
