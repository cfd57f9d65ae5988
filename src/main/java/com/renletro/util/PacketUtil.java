package com.renletro.util;

import com.renletro.codec.FrameCodec;

/** Integers in packet fields: length fields and single code bytes. */
public class PacketUtil {

    private PacketUtil() {
    }

    /**
     * Reads len bytes from offset as an unsigned integer; big selects big-endian, otherwise the
     * first byte is the lowest.
     */
    public static int bytesToInt(boolean big, int offset, int len, byte[] b) {
        int value = 0;
        for (int i = 0; i < len; i++) {
            int v = b[offset + i] & 0xFF;
            value |= big ? v << (8 * (len - 1 - i)) : v << (8 * i);
        }
        return value;
    }

    /** The length field of a frame, as bytesToInt reads it. */
    public static int readLength(boolean big, int offset, int len, byte[] b) {
        return bytesToInt(big, offset, len, b);
    }

    /** Four bytes of n; big selects big-endian, otherwise the lowest byte comes first. */
    public static byte[] intToBytes(int n, boolean big) {
        return FrameCodec.intToBytes(n, big);
    }

    /** The low byte of n as a one-byte field. */
    public static byte[] toByte(int n) {
        return new byte[]{(byte) n};
    }
}
