/*
 * Wraps encrypted data in a frame and unwraps it again. encryptAndFrame encrypts the input with
 * SymmetricCipher under a fixed key. It then writes the frame 0xA0, a two-byte length, the cipher
 * text and 0xB0 into o, and reports the frame size through oOutOff[0]. decryptPayload reverses
 * this by decrypting only the bytes between the three-byte header and the trailer. The remaining
 * public methods either forward to these two or have empty bodies.
 */
package com.renletro.codec;

public class FrameCodec {

    // 加帧头帧尾，加密
    public static int encryptAndFrame(byte[] i, short iInOff, byte[] o, short[] oOutOff, int oOutOff1) {
        // All of i is encrypted, so the caller must pass an array holding exactly the plaintext. o
        // must have room for the cipher text plus 4 bytes.
        SymmetricCipher symmetricCipher = new SymmetricCipher();
        byte[] data = symmetricCipher.encrypt(i, "YOUR_DEVICE_CIPHER_KEY".getBytes());
        // The frame adds four bytes: the header, two length bytes and the trailer. Example: 16
        // cipher bytes give a 20-byte frame and a length field of 18.
        int length = data.length + 4;
        // The length field counts itself and the data, as SocketConnection.receive reads it.
        byte[] lengthByte = intToBytes(length - 2, false);
        o[0] = (byte) 0xA0;
        // With big set to false, intToBytes puts the low byte first, so the two copied bytes are
        // the length in little-endian order. For example, 18 becomes 0x12 0x00, and any length
        // above 0xFFFF loses its high bytes.
        System.arraycopy(lengthByte, 0, o, 1, 2);
        System.arraycopy(data, 0, o, 3, data.length);
        // The trailer lands right after the cipher text, at index 3 + data.length.
        o[length - 1] = (byte) 0xB0;
        oOutOff[0] = (short) length;
        return 0;
    }

    public static int decryptPayload(byte[] i, short iInOff, byte[] o, short[] oOutOff, int oOutOff1) {
        // iInOff is read as the full received frame length. For example, a 20-byte frame gives
        // bytes 3 to 18, which are the 16 cipher bytes.
        SymmetricCipher symmetricCipher = new SymmetricCipher();
        // Only the cipher text is decrypted: the frame around it is 0xA0, two length bytes, the
        // cipher text and 0xB0, as encryptAndFrame builds it.
        byte[] data = symmetricCipher.decrypt(java.util.Arrays.copyOfRange(i, 3, iInOff - 1), "YOUR_DEVICE_CIPHER_KEY".getBytes());
        System.arraycopy(data, 0, o, 0, data.length);
        oOutOff[0] = (short) data.length;
        return 0;
    }

    public static void skipPayload(byte[] outputBuffer) {
    }

    // 直接传输
    public static int decryptPlain(byte[] i, short iInOff, byte[] o, short[] oOutOff, int oOutOff1) {
        // Decrypts exactly as decryptPayload does, including stripping the frame.
        return decryptPayload(i, iInOff, o, oOutOff, oOutOff1);
    }

    public static int encryptFramed(byte[] i, short iInOff, byte[] o, short[] oOutOff, int oOutOff1) {
        return encryptAndFrame(i, iInOff, o, oOutOff, oOutOff1);
    }

    /**
     * Fills a 4-byte array from the most significant byte down; big chooses the output order.
     * Example: 0x0102 gives 00 00 01 02 when big is true and 02 01 00 00 when it is false.
     */
    public static byte[] intToBytes(int n, boolean big) {
        byte[] bytes = new byte[4];
        for (int i = 0, shift = 24; i < 4; i++, shift -= 8) {
            if (big) {
                bytes[i] = (byte) (n >>> shift);
            } else {
                bytes[3 - i] = (byte) (n >>> shift);
            }
        }
        return bytes;
    }

    public static void skipStatus(byte statusByte) {
    }

    public static void skipMarker(byte markerByte) {
    }

    public static void skipByte(byte b) {
    }

    public static void skipFlag(byte b) {
    }

    public static void skipBuffer(byte[] buffer) {
    }

    public static void ignoreByte(byte b) {
        skipByte(b);
    }

    public static void ignoreBuffer(byte[] buffer) {
        skipBuffer(buffer);
    }

    public static void flushPayload(byte[] buffer) {
        skipPayload(buffer);
    }

    public static void flushStatus(byte statusByte) {
    }

    public static void flushBuffer(byte[] buffer) {
    }

    public static void flushFlag(byte b) {
        skipFlag(b);
    }
}
