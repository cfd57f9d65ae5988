/*
 * Builds, encrypts, splits, reassembles and parses the byte frames exchanged with an NFC card
 * reader; every method is static and shares nothing but the constant arrays. Outgoing commands get
 * a two-byte little-endian length prefix from prefixLength or padTo64. They are then laid out in
 * 65-byte slots that each open with a reserved byte (encodeFrame, packMultiFrame), AES-encrypted,
 * and put behind an 8-byte header: AES_HEAD_FLAG, two reversed type bytes and a 4-byte ciphertext
 * length. Incoming data is collected by readFrame until its declared length arrives, decrypted by
 * decryptFrame or decryptRsaFrame, restored with unpackMultiFrame and cut apart by the extract
 * helpers. Classification helpers mostly test bytes 2 and 3 for type codes, and parseIdentityCard
 * reads fixed-offset UTF-16LE text fields into an IdentityCard.
 */
package cn.com.ralvivan.sdkdefault.helper;

import android.graphics.Bitmap;

import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.sdkdefault.connection.ByteUtils;
import cn.com.ralvivan.sdkdefault.mediator.bluetooth.NfcResultCache;
import cn.com.ralvivan.sdkdefault.mediator.bluetooth.SenterLog;

import com.ralvivan.encryptjni.AESUtils;
import com.ralvivan.encryptjni.RSAUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

public final class FrameCodec {

    public final static int[] bufferSizes = new int[]{320, 256, 1024, 1024};

    /**
     * Sent as the first two bytes of every frame from encodeFrame, wrapEncrypted,
     * wrapEncryptedLogged and packMultiFrame; encryptFrame writes the same two values directly
     * instead of reading this array.
     */
    private static byte[] AES_HEAD_FLAG = new byte[]{0x02, 0x00};
    public static final byte[] ackHeader = new byte[]{0x30, 0x10};

    /**
     * Each row is a 7-byte command that differs from the others only in its last byte; like every
     * array constant here it is one shared instance, so code that writes into a frame has to work
     * on a copy.
     */
    public final static byte[][] commandFrames = new byte[][]{
            new byte[]{0x00, (byte) 0xa4, 0x00, 0x00, 0x02, 0x60, 0x11},
            new byte[]{0x00, (byte) 0xa4, 0x00, 0x00, 0x02, 0x60, 0x12},
            new byte[]{0x00, (byte) 0xa4, 0x00, 0x00, 0x02, 0x60, 0x13},
            new byte[]{0x00, (byte) 0xa4, 0x00, 0x00, 0x02, 0x60, 0x21}};

    public static final byte[] queryFrame = new byte[]{
            (byte) 0x0F, 0x00, 0x50, 0x00, 0x00, 0x00, 0x00, (byte) 0xd1, 0x03, 0x00, (byte) 0x81,
            0x00, 0x70, (byte) 0xc0, 0x00};

    public static final byte[] shortFrame = {0x04, 0x00, 0x08, 0x00};

    public static final byte[] pollFrame = {0x05, 0x00, 0x00};

    public static final byte[] resetFrame = {0x1D, 0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x01, 0x08};

    public static final byte[] selectFrame = {(byte) 0x0, (byte) 0xa4, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x60, (byte) 0x02};

    public static final byte[] activateFrame = new byte[]{(byte) 0x80, (byte) 0xB0, 0x00, 0x00, 0x20};

    public static final byte[] idleFrame = {0x07, 0x00, 0x00, (byte) 0x84, 0x00, 0x00, 0x08, 0x00};

    public static final byte[] readCardFrame = new byte[]{(byte) 0x80, (byte) 0xB0, 0x00, 0x00, 0x50};

    public static final byte[] authFrame = new byte[]{0x0E, 0x00, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
            (byte) 0x96, 0x69, 0x05, 0x00, 0x00, 0x00, (byte) 0x90, 0x00, 0x00};

    public static final byte[] readCardRequest = new byte[]{0x0E, 0x00, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
            (byte) 0x96, 0x69, 0x05, 0x00, 0x03, 0x00, (byte) 0xff, 0x00, 0x00};

    public static final byte[] readInfoFrame = new byte[]{0x00, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
            (byte) 0x96, 0x69, 0x00, 0x03, 0x30, 0x01, 0x32};

    // 与 identityRequest 内容相同，补零到 64 字节
    public static final byte[] identityTemplate = Arrays.copyOf(new byte[]{0x0D, 0x00, (byte) 0xAA,
            (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x04, 0x00, 0x00, 0x41, 0x45}, 64);

    public static final byte[] identityRequest = new byte[]{0x0D, 0x00, (byte) 0xAA, (byte) 0xAA,
            (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x04, 0x00, 0x00, 0x41, 0x45};

    /**
     * Returns null for a null bitmap and otherwise the PNG encoding; PNG is lossless, so the
     * quality value 90 does not change the bytes produced.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        byte[] data = null;
        if (bitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, baos);
            data = baos.toByteArray();
            try {
                // Closing a ByteArrayOutputStream has no effect in the standard library, so the
                // log in the catch branch is not expected to run.
                baos.close();
            } catch (Exception e) {
                SenterLog.log("SENTER.DEVICE_LOG", "close error");
            }
        }
        return data;
    }

    /**
     * 收全一条NFC返回：buffer 前两字节给出期望的总字节数，循环调
     * {@link NfcResultCache#readInto} 累积直到达到该长度，最多再读 11 次。
     *
     * <p>首次读取返回 -1 或后续读取返回非正数时返回 {@code {-1, -1, -1}} 作为哨兵。
     */
    public static byte[] readFrame(NfcResultCache nfc) {
        // Both buffers are 1600 bytes, which caps the whole response; a declared length above that
        // is rejected below.
        byte[] chunk = new byte[1600];
        byte[] recvBytes = new byte[1600];
        // A fresh three-byte array of 0xFF values, the shape isAllFF recognises; a successful
        // result never matches it because that result is always the full 1600-byte buffer.
        byte[] failureMarker = new byte[]{-1, -1, -1};
        int len = nfc.readInto(recvBytes);
        if (len != -1) {
            // Total length announced by the first two bytes of the first chunk, read
            // little-endian.
            int declaredLen = readLength(recvBytes);
            // Requiring declaredLen >= len keeps the copy out of truncated below in range, and
            // declaredLen <= 1600 keeps truncateToLength and the later appends inside recvBytes;
            // any other negative len also fails here.
            if (len < 0 || declaredLen < len || declaredLen > recvBytes.length) {
                return failureMarker;
            }
            // truncated holds the first declaredLen bytes, so initialLen below comes out equal to
            // declaredLen.
            byte[] truncated = truncateToLength(recvBytes);
            int initialLen = readLength(truncated);

            System.arraycopy(truncated, 0, recvBytes, 0, len);
            int offset = len;

            int round = 0;
            // Keeps appending chunks until exactly declaredLen bytes are held. Example: with 300
            // declared and 64 read first, 236 bytes remain, perhaps arriving as reads of 64, 64,
            // 64 and 44.
            while (offset != initialLen) {
                int readLen = nfc.readInto(chunk);
                // A non-positive count, or one that would run past the 1600-byte buffer, abandons
                // the whole read with the marker.
                if (readLen <= 0 || readLen > chunk.length || readLen > recvBytes.length - offset) {
                    return failureMarker;
                }

                System.arraycopy(chunk, 0, recvBytes, offset, readLen);
                offset += readLen;
                round++;

                // After the eleventh extra read the buffer is returned as it stands, whether or
                // not the declared length was reached.
                if (round > 10) {
                    return recvBytes;
                }
            }

            // The result is the whole 1600-byte buffer with zeros after the data; the length
            // prefix, as used by truncateToLength or trimToLength, tells callers where it ends.
            return recvBytes;
        } else {
            return failureMarker;
        }
    }

    /**
     * AES加密后组帧：0x02 0x00 + byteHeader 两字节（互换） + 4字节LE长度 + 密文。
     *
     * @return 加密后的指令帧
     */
    public static byte[] encryptFrame(AESUtils aesUtils, byte[] aesKey, byte[] byteHeader, byte[] plain) {
        // The frame is sized after encryption because the ciphertext length comes from AESUtils,
        // not from plain.length.
        byte[] encrypted = aesUtils.encrypt(aesKey, plain, plain.length);
        int encryptedLength = encrypted.length;

        // Eight header bytes followed by the ciphertext, so 48 bytes of ciphertext give a 56-byte
        // frame.
        byte[] frame = new byte[encryptedLength + 8];

        frame[0] = 0x02;
        frame[1] = 0x00;
        // byteHeader needs at least two bytes and they go in swapped: {0x10, 0x30} becomes 0x30
        // 0x10 at indexes 2..3.
        frame[2] = byteHeader[1];
        frame[3] = byteHeader[0];
        // 加密后的长度由4个字节表示
        byte[] lengthBytes = ByteUtils.intToBytes(encryptedLength);

        // The length fills indexes 4..7 in the layout of ByteUtils.intToBytes, which is where
        // decryptFrame and extractData read it back with ByteUtils.bytesToInt.
        System.arraycopy(lengthBytes, 0, frame, 4, lengthBytes.length);
        System.arraycopy(encrypted, 0, frame, 8, encrypted.length);
        return frame;
    }

    /**
     * 按头部长度截取数据，按 64 字节分块（每块前留 1 字节）后加密，
     * 帧格式：AES_HEAD_FLAG + 反序的 typeHex + 密文长度(4B LE) + 密文。
     *
     * @param typeHex HEX 字符串，反序后写入帧头
     * @param data 前两字节为长度的待加密数据
     */
    public static byte[] encodeFrame(String typeHex, byte[] data, byte[] aesKey, AESUtils aesUtils) {
        if (data != null) {
            byte[] realdata;
            // The count comes from the prefix written by prefixLength or padTo64, which counts its
            // own two bytes, so the prefix stays inside realdata and data must hold at least that
            // many bytes. Example: padTo64 on a 13-byte command writes 15, so only the first 15 of
            // its 64 bytes are used.
            int sendlen = ByteUtils.readShortLe(new byte[]{data[0], data[1]});
            realdata = new byte[sendlen];
            System.arraycopy(data, 0, realdata, 0, realdata.length);
            // The bytes parsed from typeHex go into the header in reverse order.
            byte[] typeBytes = ByteUtils.hexToBytes(typeHex);
            ArrayUtils.reverse(typeBytes);

            int plainIndex = 0;
            int u;
            // One extra byte per started 64-byte block, so 130 bytes of data grow to 133.
            byte[] blockedData = new byte[realdata.length + (int) Math.ceil(realdata.length / 64.0)];

            int frameCount = (int) Math.ceil(realdata.length / 64.0);
            // Starting at 1 leaves index 0 as the first block's reserved byte.
            int framedIndex = 1;

            int x = 0;

            // Trace for 130 bytes: the first block fills 1..64, the second 66..129 and the third
            // 131..132, leaving indexes 0, 65 and 130 zero.
            while (x < frameCount) {
                u = 0;
                while (u < 64) {
                    if (plainIndex == realdata.length)
                        break;
                    blockedData[framedIndex] = realdata[plainIndex];
                    u++;
                    plainIndex++;
                    framedIndex++;
                }
                // Skips the reserved byte that opens the next block.
                framedIndex++;

                x++;
            }

            // 加密时间计算
            Long encryptStart = System.nanoTime();
            byte[] encrypted = aesUtils.encrypt(aesKey, blockedData, blockedData.length);
            Long encryptEnd = System.nanoTime();
            // Logs whole milliseconds followed by the leftover nanoseconds of the encryption time.
            SenterLog.log("加密时间", (encryptEnd - encryptStart) / 1000000 + "ms :" + (encryptEnd - encryptStart) % 1000000);

            // The ciphertext length is written with an explicit little-endian order here, while
            // encryptFrame takes whatever layout ByteUtils.intToBytes produces.
            ByteBuffer buf = ByteBuffer.allocate(4); // int类型占4byte
            buf.order(ByteOrder.LITTLE_ENDIAN); // 小端

            // 把int装换为byte数组
            buf.putInt(encrypted.length);

            // The concatenations yield AES_HEAD_FLAG, the reversed type bytes, the 4-byte length,
            // then the ciphertext; with two type bytes this is the 8-byte header that decryptFrame
            // reads.
            byte[] frame = buf.array();
            frame = ByteUtils.concat(typeBytes, frame);
            frame = ByteUtils.concat(AES_HEAD_FLAG, frame);
            frame = ByteUtils.concat(frame, encrypted);
            return frame;
        } else {
            // Null data yields null instead of a frame.
            return null;
        }
    }

    /**
     * 取出下标 11 起、长度由 data[9..10] 给出（减 2）的数据。
     */
    public static byte[] payloadOf(byte[] data) {
        byte[] payload;
        // Needs at least 20 bytes. The length at bytes 9..10 counts two bytes that are not copied,
        // so a value of 10 yields the 8 bytes at 11..18. Arrays.copyOfRange zero-fills any part
        // past the end of data, and a value below 2 ends the range before its start, which
        // copyOfRange rejects with an exception.
        if (data != null && data.length > 19) {
            payload = Arrays.copyOfRange(data, 11, 11
                    + ByteUtils.readShortLe(new byte[]{data[9], data[10]}) - 2);

            return payload;
        } else {
            return null;
        }
    }

    /**
     * 分包
     */
    public static byte[] chunkAt(byte[] data, int start) {
        int count = 0;
        // Every packet is 64 bytes, and tail bytes not filled stay zero.
        byte[] chunk = new byte[64];
        Arrays.fill(chunk, (byte) 0);
        // Bytes 0..1 are fixed, leaving room for 62 payload bytes per packet.
        chunk[0] = 0x40;
        chunk[1] = 0x00;
        // Example: for 100 bytes, start 0 copies 62 bytes and start 62 copies the last 38, so
        // stepping start by 62 covers the data; a start at or past the end copies nothing.
        if (data.length - start < 62)
            count = data.length - start;
        else
            count = 62;
        for (int i = 0; i < count; i++) {
            chunk[2 + i] = data[i + start];
        }
        return chunk;
    }

    /**
     * AES解密帧体，并改写帧头中的长度字段。
     */
    public static byte[] decryptFrame(byte[] data, AESUtils aesUtils, byte[] aesKey) {
        // Length at indexes 4..7 as encryptFrame writes it; data needs at least 8 bytes.
        int decryptLen = ByteUtils.bytesToInt(new byte[]{data[4], data[5], data[6], data[7]});

        byte[] header = new byte[8];
        byte[] decoded = null;

        // The header goes into the result whether or not decryption takes place.
        System.arraycopy(data, 0, header, 0, 8);
        // The ciphertext must fit after the 8-byte header; bytes beyond the declared length are
        // ignored.
        if (decryptLen > 0 && decryptLen <= data.length - 8) {
            byte[] cipherText = new byte[decryptLen];
            System.arraycopy(data, 8, cipherText, 0, cipherText.length);

            byte[] decrypted = aesUtils.decrypt(aesKey, cipherText, cipherText.length);
            // 头中的长度改为解密后的长度
            byte[] lengthBytes = ByteUtils.intToBytes(decrypted.length);
            // Example: 48 bytes of ciphertext that decrypt to 40 bytes leave the header saying 40,
            // so the header matches the body it now sits in front of.
            System.arraycopy(lengthBytes, 0, header, 4, lengthBytes.length);
            decoded = decrypted;
        }

        // The result is the header followed by the plaintext; when the length check fails, decoded
        // is still null and is handed to ByteUtils.concat as is.
        decoded = ByteUtils.concat(header, decoded);
        return decoded;
    }

    /**
     * 使用RSA私钥解密NFC数据
     */
    public static byte[] decryptRsaFrame(byte[] data, RSAUtils rsaUtils) {
        // Apart from the null returned for frames under 100 bytes, the result is always this
        // 41-byte array.
        byte[] realdata = new byte[41];
        if (data.length < 100)
            return null;

        // Only the 0x01 0x20 type is decrypted; any other type returns the 41 zero bytes of the
        // fresh array.
        if (data[2] == 0x01 && data[3] == 0x20) {
            int decodeLen = ByteUtils.bytesToInt(new byte[]{data[4], data[5], data[6], data[7]});
            if (decodeLen > 0 && decodeLen <= data.length - 8) {
                byte[] cipherText = new byte[decodeLen];
                System.arraycopy(data, 8, cipherText, 0, cipherText.length);
                // 私钥解密
                byte[] decrypted = rsaUtils.decryptByPrivateKey(cipherText, cipherText.length);
                // A plaintext of any length other than 41 is discarded and the result stays all
                // zero, so callers cannot tell a rejected frame from a zero plaintext by its size.
                if (decrypted.length == 41) {
                    System.arraycopy(decrypted, 0, realdata, 0, decrypted.length);
                } else {
                    Arrays.fill(realdata, (byte) 0);
                }
            } else {
                Arrays.fill(realdata, (byte) 0);
            }
        }
        return realdata;
    }

    /**
     * 加密后塞入帧头。
     *
     * @param typeHex HEX 字符串，反序后写入帧头
     * @param data 待加密的数据
     */
    public static byte[] wrapEncrypted(String typeHex, byte[] data, byte[] aesKey, AESUtils aesUtils) {
        if (data != null) {
            // Same 8-byte header as encodeFrame, but data is encrypted as given: no length prefix
            // is read and no reserved block bytes are inserted.
            byte[] typeBytes = ByteUtils.hexToBytes(typeHex);
            ArrayUtils.reverse(typeBytes);

            byte[] encrypted = aesUtils.encrypt(aesKey, data, data.length);

            // int类型占4byte
            ByteBuffer buf = ByteBuffer.allocate(4);
            // 小端
            buf.order(ByteOrder.LITTLE_ENDIAN);
            // 把int装换为byte数组
            buf.putInt(encrypted.length);

            byte[] frame = buf.array();
            frame = ByteUtils.concat(typeBytes, frame);
            frame = ByteUtils.concat(AES_HEAD_FLAG, frame);
            frame = ByteUtils.concat(frame, encrypted);
            return frame;
        } else {
            return null;
        }
    }

    /**
     * Returns the 64 bytes at 9..72, the body that follows the 9-byte header split off by headerOf
     * and bodyOf; readData needs at least 9 bytes, and a shorter tail is zero-padded by
     * Arrays.copyOfRange.
     */
    public static byte[] extractBlock(byte[] readData) {
        return Arrays.copyOfRange(readData, 9, 9 + 64);
    }

    /**
     * 加密后塞入帧头（附分包日志）。
     *
     * @param typeHex HEX 字符串，反序后写入帧头
     * @param data 待加密的数据
     */
    public static byte[] wrapEncryptedLogged(String typeHex, byte[] data, byte[] aesKey, AESUtils aesUtils) {
        if (data != null) {
            // Logs the plaintext in hex with its decimal length appended directly, then the
            // ciphertext and the header; the frame returned is built exactly as in wrapEncrypted.
            SenterLog.log("SENTER.DEVICE_LOG", "分包之前的原始数据:" + ByteUtils.toHex(data) + String.format("%d", data.length));


            byte[] typeBytes = ByteUtils.hexToBytes(typeHex);
            ArrayUtils.reverse(typeBytes);

            byte[] encrypted = aesUtils.encrypt(aesKey, data, data.length);

            SenterLog.log("SENTER.DEVICE_LOG", "加密之后:" + ByteUtils.toHex(encrypted));
            // int类型占4byte
            ByteBuffer buf = ByteBuffer.allocate(4);
            // 小端
            buf.order(ByteOrder.LITTLE_ENDIAN);
            // 把int装换为byte数组
            buf.putInt(encrypted.length);
            byte[] frame = buf.array();
            frame = ByteUtils.concat(typeBytes, frame);
            frame = ByteUtils.concat(AES_HEAD_FLAG, frame);
            SenterLog.log("SENTER.DEVICE_LOG", "分包之后frameheader:" + ByteUtils.toHex(frame));
            frame = ByteUtils.concat(frame, encrypted);
            return frame;
        } else {
            return null;
        }
    }

    /**
     * Starts at index 9 and takes as many bytes as the little-endian value at 9..10, so the length
     * bytes are part of the result; a value of 32 returns indexes 9..40.
     */
    public static byte[] extractPayloadAt9(byte[] decrypted) {
        return Arrays.copyOfRange(decrypted, 9,
                9 + ByteUtils.readShortLe(new byte[]{decrypted[9], decrypted[10]}));
    }

    /**
     * 加2字节长度后分包（首帧62字节，其余64字节，每帧后留1字节），加密后加header;入参为String。
     */
    public static byte[] packMultiFrame(String typeHex, byte[] data, byte[] aesKey, AESUtils aesUtils) {
        if (data != null) {

            byte[] realdata;
            // Unlike encodeFrame, the whole array is used and the length prefix is built here
            // instead of being read.
            realdata = data;

            byte[] typeBytes = ByteUtils.hexToBytes(typeHex);
            ArrayUtils.reverse(typeBytes);

            int plainIndex = 0;
            int u;
            // 最大分包数目
            int maxFrames = (int) Math.ceil((realdata.length + 2 + 1) / 65.0);

            // 重新排列后数据的总长度 把帧头算进去
            int totalLength = realdata.length + 2 + maxFrames;
            // The layout is 65-byte slots: the first holds the reserved byte, the 2-byte length
            // and 62 data bytes, and each later one a reserved byte and 64 data bytes, hence the
            // +2+1 in the slot count. Example: 100 bytes of data give ceil(103/65) = 2 slots and
            // 104 bytes in total.
            byte[] packed = new byte[totalLength];

            // 2位长度
            ByteBuffer byteBuffer = ByteBuffer.allocate(2);
            // 小端
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // The length field is the data length plus 2, so 102 in the example; index 0 stays
            // zero as the first reserved byte.
            byteBuffer.putShort((short) (totalLength - maxFrames));
            byte[] lengthBytes = byteBuffer.array();

            packed[1] = lengthBytes[0];
            packed[2] = lengthBytes[1];

            int framedIndex = 3;

            int x = 0;

            // 第一帧前3字节为帧头，只放62字节
            boolean firstFrame = true;
            // 外层主要有多少帧要加密
            int frameCount = (int) Math.ceil((realdata.length + 2 + 1) / 65.0);

            // Trace for 100 bytes: the first slot puts data 0..61 at indexes 3..64, index 65 is
            // skipped, and the second slot puts the last 38 bytes at 66..103.
            while (x < frameCount) {

                if (firstFrame) {
                    u = 0;
                    while (u < 62) {
                        if (plainIndex == realdata.length) {
                            break;
                        }
                        packed[framedIndex] = realdata[plainIndex];
                        u++;
                        plainIndex++;
                        framedIndex++;
                    }
                } else {
                    u = 0;
                    while (u < 64) {
                        if (plainIndex == realdata.length) {
                            break;
                        }
                        packed[framedIndex] = realdata[plainIndex];
                        u++;
                        plainIndex++;
                        framedIndex++;
                    }
                }
                // 每帧后跳过一个字节
                framedIndex++;

                firstFrame = false;
                x++;
            }

            // The whole buffer, reserved bytes included, is encrypted; unpackMultiFrame reverses
            // this layout after decryption.
            byte[] encrypted = aesUtils.encrypt(aesKey, packed, packed.length);

            // int类型占4byte
            ByteBuffer buf = ByteBuffer.allocate(4);
            // 小端
            buf.order(ByteOrder.LITTLE_ENDIAN);
            // 把int装换为byte数组
            buf.putInt(encrypted.length);
            byte[] frame = buf.array();
            frame = ByteUtils.concat(typeBytes, frame);
            frame = ByteUtils.concat(AES_HEAD_FLAG, frame);
            SenterLog.log("SENTER.DEVICE_LOG", "分包之后frameheader:" + ByteUtils.toHex(frame));

            SenterLog.log("SENTER.DEVICE_LOG", "分包之后:" + ByteUtils.toHex(packed));

            frame = ByteUtils.concat(frame, encrypted);
            return frame;
        } else {
            return null;
        }
    }

    /**
     * 给data头部插入2字节长度（LE）。
     */
    public static byte[] prefixLength(byte[] data) {
        // The prefix counts itself: a 13-byte command gets {0x0F, 0x00} and becomes 15 bytes, the
        // value encodeFrame, truncateToLength and trimToLength read back. Only 16 bits survive the
        // short cast, so larger lengths are cut.
        byte[] prefixed = new byte[data.length + 2];
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putShort((short) (data.length + 2));
        byte[] lengthBytes = byteBuffer.array();
        prefixed[0] = lengthBytes[0];
        prefixed[1] = lengthBytes[1];
        System.arraycopy(data, 0, prefixed, 2, data.length);
        return prefixed;
    }

    /**
     * 从帧头读取 NFC 长度字段（小端 2B）。
     */
    public static int readLength(byte[] data) {
        // Null or empty input gives 0; any other input needs at least two bytes. readFrame uses it
        // alongside truncateToLength.
        int length = 0;
        if (data != null && data.length != 0) {
            length = ByteUtils.readShortLe(new byte[]{data[0], data[1]});
        }
        return length;
    }

    /**
     * 按头部的长度字段截取有效数据。
     */
    public static byte[] truncateToLength(byte[] data) {
        if (data != null) {
            // The length counts the two prefix bytes, so the prefix stays in the copy; a value
            // above data.length makes System.arraycopy throw, which readFrame avoids by checking
            // the value first.
            int recvLen = ByteUtils.readShortLe(new byte[]{data[0], data[1]});
            byte[] truncated = new byte[recvLen];
            System.arraycopy(data, 0, truncated, 0, truncated.length);
            return truncated;
        }
        return null;
    }

    /**
     * 读卡指令填充到64字节（2字节LE长度 + 指令）。
     */
    public static byte[] padTo64(byte[] data) {
        // data may be at most 62 bytes. Example: a 13-byte command lands at 2..14 behind the
        // prefix 15, and 15..63 stay zero.
        byte[] padded = null;
        int count = 64;
        SenterLog.log("SENTER.DEVICE_LOG", "填充前:" + ByteUtils.toHex(data));
        padded = new byte[count];

        // 2位长度
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        // 小端
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putShort((short) (data.length + 2));
        byte[] lengthBytes = byteBuffer.array();

        padded[0] = lengthBytes[0];
        padded[1] = lengthBytes[1];

        System.arraycopy(data, 0, padded, 2, data.length);

        SenterLog.log("SENTER.DEVICE_LOG", "填充后:" + ByteUtils.toHex(padded));
        return padded;
    }

    /**
     * 判断是否为无效帧。
     */
    public static boolean isFrameInvalid(byte[] data) {
        if (data != null || data.length > 19) {

            // Frames of 19 bytes or fewer are never reported invalid; the checks on bytes 2..3
            // only choose a log line, and they need at least 4 bytes.
            if (data.length <= 19) {
                if (data[2] == 0x01 && data[3] == 0x20) {
                    SenterLog.log("SENTER.DEVICE_LOG", "0120-");
                    return false;
                } else if (data[2] == 0x03 && data[3] == 0x20) {
                    SenterLog.log("SENTER.DEVICE_LOG", "0320-");
                    return false;
                } else if (data[2] == 0x03 && data[3] == 0x30) {
                    SenterLog.log("SENTER.DEVICE_LOG", "0330-");
                    return false;
                } else if (data[2] == 0x05 && data[3] == 0x30) {
                    SenterLog.log("SENTER.DEVICE_LOG", "0530-");
                    return false;
                } else if (data[2] == 0x07 && data[3] == 0x30) {
                    SenterLog.log("SENTER.DEVICE_LOG", "0730-");
                    return false;
                } else if (data[2] == 0x09 && data[3] == 0x30) {
                    SenterLog.log("SENTER.DEVICE_LOG", "0930-");
                    return false;
                }
                return false;
            } else {
                // Bytes 11..15 are compared with the fixed sequence AA AA AA 96 69 that also
                // appears in authFrame and the other request constants; a frame without it is
                // never reported invalid, whatever its type.
                if (data[11] != (byte) 0xAA || data[12] != (byte) 0xAA || data[13] != (byte) 0xAA
                        || data[14] != (byte) 0x96 || data[15] != 0x69) {
                    if (data[2] == 0x01 && data[3] == 0x20) {
                        SenterLog.log("SENTER.DEVICE_LOG", "0120");
                        return false;
                    } else if (data[2] == 0x05 && data[3] == 0x10) {
                        SenterLog.log("SENTER.DEVICE_LOG", "0510");
                        return false;
                    } else if (data[2] == 0x03 && data[3] == 0x20) {
                        SenterLog.log("SENTER.DEVICE_LOG", "0320");
                        return false;
                    } else if (data[2] == 0x03 && data[3] == 0x30) {
                        SenterLog.log("SENTER.DEVICE_LOG", "0330");
                        return false;
                    } else if (data[2] == 0x05 && data[3] == 0x30) {
                        SenterLog.log("SENTER.DEVICE_LOG", "0530");
                        return false;
                    } else if (data[2] == 0x07 && data[3] == 0x30) {
                        SenterLog.log("SENTER.DEVICE_LOG", "0730");
                        return false;
                    } else if (data[2] == 0x09 && data[3] == 0x30) {
                        SenterLog.log("SENTER.DEVICE_LOG", "0930");
                        return false;
                    }
                    return false;
                } else {
                    // With the sequence present, a frame of exactly 20 bytes has no byte 20 to
                    // check and counts as invalid.
                    if (data.length <= 20) {
                        return true;
                    }

                    // Only 0x9f or 0x90 at byte 20 makes such a frame valid; any other value falls
                    // through to return true.
                    if (data[20] == (byte) 0x9f || data[20] == (byte) 0x90) {
                        return false;
                    }
                }
            }
            return true;
        }
        return true;
    }

    // 是否为返回成功头
    public static boolean isSuccessHeader(byte[] data) {
        // Checks bytes 0..1 rather than 2..3 as the other type tests do; data needs at least two
        // bytes.
        if (data[0] == 0x01 && data[1] == 0x20)
            return true;
        else
            return false;
    }

    /**
     * 重排分包还原数据（首帧跳过3字节帧头取62字节，其余取64字节，每帧后跳过1字节）。
     */
    public static byte[] unpackMultiFrame(byte[] data) {
        byte[] head = data;
        ByteBuffer buff = ByteBuffer.allocate(2);
        buff.order(ByteOrder.LITTLE_ENDIAN);

        // Bytes 1..2 hold the little-endian length written by packMultiFrame; index 0 is the
        // reserved byte.
        buff.put(head[1]);
        buff.put(head[2]);

        // Subtracting 2 drops the prefix from the count, so a field of 102 gives 100 bytes of
        // output.
        int len = buff.getShort(0) - 2;
        byte[] realData = new byte[len];

        // 外层主要有多少帧
        int frameCount = data.length / 65;

        int x = 0;
        // 第一帧前3字节为帧头，只取62字节
        boolean firstFrame = true;

        int framedIndex = 3;

        int plainIndex = 0;
        int u;

        // The number of slots is data.length / 65, counting only complete 65-byte slots. Reads the
        // positions packMultiFrame writes: 62 bytes from index 3, then 64 per later slot, skipping
        // one reserved byte after each, and stops once len bytes are gathered. Output bytes never
        // reached stay zero.
        while (x < frameCount) {

            if (firstFrame) {
                u = 0;
                while (u < 62) {
                    if (plainIndex == realData.length) {
                        break;
                    }

                    realData[plainIndex] = data[framedIndex];
                    u++;
                    plainIndex++;
                    framedIndex++;
                }
            } else {
                u = 0;
                while (u < 64) {
                    if (plainIndex == realData.length) {
                        break;
                    }
                    realData[plainIndex] = data[framedIndex];
                    u++;
                    plainIndex++;
                    framedIndex++;
                }
            }

            firstFrame = false;
            // 累加跳字节
            framedIndex++;
            x++;
        }
        return realData;
    }

    /**
     * 取出 NFC 帧中下标 2 开始到长度字段的片段。
     */
    public static byte[] extractHeaderPayload(byte[] result) {
        byte[] authData;
        if (result == null && result.length > 8) {
            authData = null;
        } else {
            // Copies from index 2 up to the length value, dropping the two prefix bytes, so a
            // value of 15 returns 13 bytes.
            int sendLen = ByteUtils.readShortLe(new byte[]{result[0], result[1]});
            authData = Arrays.copyOfRange(result, 2, sendLen);

        }
        return authData;
    }

    /**
     * 取出下标 2..17，共 16 字节。
     */
    public static byte[] extractAuthField(byte[] result) {
        byte[] authData;
        if (result == null && result.length > 8) {
            authData = null;
        } else {
            // Always 16 bytes; any part beyond the end of result is zero-filled by
            // Arrays.copyOfRange.
            authData = Arrays.copyOfRange(result, 2, 18);

        }
        return authData;
    }

    /**
     * 取出前 16 字节。
     */
    public static byte[] extractFirst16(byte[] result) {
        byte[] authData;
        if (result == null && result.length > 8) {
            authData = null;
        } else {
            // Always 16 bytes taken from index 0, zero-filled past the end of result.
            authData = Arrays.copyOfRange(result, 0, 16);

        }
        return authData;
    }

    /**
     * 按头部长度截取 [0, recvLen) 的有效数据；头为 null 时返回 null。
     */
    public static byte[] trimToLength(byte[] data) {
        if (data != null) {
            // Same cut as truncateToLength, with the kept bytes and the length also logged.
            int recvLen = ByteUtils.readShortLe(new byte[]{data[0], data[1]});
            byte[] realData = new byte[recvLen];
            System.arraycopy(data, 0, realData, 0, realData.length);

            SenterLog.log("写卡返回,去0: ", ByteUtils.toHex(realData) + String.format("total_length=%d", recvLen));

            return realData;
        }
        return null;
    }

    /**
     * 将身份证字节流（各字段为 UTF-16LE）解析成 IdentityCard 模型。
     */
    public static IdentityCard parseIdentityCard(byte[] data) {
        // data must hold at least 234 bytes. The fields sit at fixed offsets from 14, and each
        // UTF-16LE character takes two bytes, so the 30-byte name holds 15 characters.
        IdentityCard card = new IdentityCard();

        byte[] nameBytes = new byte[30];
        // The name occupies indexes 14..43; the sex field follows directly at 44.
        for (int x = 0; x < 30; x++)
            nameBytes[x] = data[x + 14];
        String name = "";
        try {
            // Every Java platform must support UTF-16LE, so these catch blocks are not expected to
            // run; padding characters inside a field are kept because nothing trims the decoded
            // text.
            name = new String(nameBytes, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        card.name = name;

        byte[] sexByte = new byte[2];
        for (int x = 0; x < 2; x++)
            sexByte[x] = data[x + 44];
        String sex = "";
        try {
            sex = new String(sexByte, "UTF-16LE");
            // "1" maps to 男 and any other number to 女; text that is not a number makes
            // Integer.parseInt throw NumberFormatException, which the catch clause here does not
            // handle.
            sex = Integer.parseInt(sex) == 1 ? "男" : "女";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        card.sex = sex;

        byte[] ethnicBytes = new byte[4];
        for (int x = 0; x < 4; x++)
            ethnicBytes[x] = data[x + 46];
        String ethnic = "";
        try {
            ethnic = new String(ethnicBytes, "UTF-16LE");

            // Two characters such as "01" parse to 1 and select 汉; codes missing from the table
            // give an empty string, and non-numeric text throws NumberFormatException as in the
            // sex field.
            switch (Integer.parseInt(ethnic)) {
                // Labels 01..07 are octal literals equal to decimal 1..7; 8 and 9 are written
                // plainly because 08 and 09 are not valid literals.
                case 01:
                    ethnic = "汉";
                    break;
                case 02:
                    ethnic = "蒙古";
                    break;
                case 03:
                    ethnic = "回";
                    break;
                case 04:
                    ethnic = "藏";
                    break;
                case 05:
                    ethnic = "维吾尔";
                    break;
                case 06:
                    ethnic = "苗";
                    break;
                case 07:
                    ethnic = "彝";
                    break;
                case 8:
                    ethnic = "壮";
                    break;
                case 9:
                    ethnic = "布依";
                    break;
                case 10:
                    ethnic = "朝鲜";
                    break;
                case 11:
                    ethnic = "满";
                    break;
                case 12:
                    ethnic = "侗";
                    break;
                case 13:
                    ethnic = "瑶";
                    break;
                case 14:
                    ethnic = "白";
                    break;
                case 15:
                    ethnic = "土家";
                    break;
                case 16:
                    ethnic = "哈尼";
                    break;
                case 17:
                    ethnic = "哈萨克";
                    break;
                case 18:
                    ethnic = "傣";
                    break;
                case 19:
                    ethnic = "黎";
                    break;
                case 20:
                    ethnic = "傈僳";
                    break;
                case 21:
                    ethnic = "佤";
                    break;
                case 22:
                    ethnic = "畲";
                    break;
                case 23:
                    ethnic = "高山";
                    break;
                case 24:
                    ethnic = "拉祜";
                    break;
                case 25:
                    ethnic = "水";
                    break;
                case 26:
                    ethnic = "东乡";
                    break;
                case 27:
                    ethnic = "纳西";
                    break;
                case 28:
                    ethnic = "景颇";
                    break;
                case 29:
                    ethnic = "柯尔克孜";
                    break;
                case 30:
                    ethnic = "土";
                    break;
                case 31:
                    ethnic = "达斡尔";
                    break;
                case 32:
                    ethnic = "仫佬";
                    break;
                case 33:
                    ethnic = "羌";
                    break;
                case 34:
                    ethnic = "布朗";
                    break;
                case 35:
                    ethnic = "撒拉";
                    break;
                case 36:
                    ethnic = "毛南";
                    break;
                case 37:
                    ethnic = "仡佬";
                    break;
                case 38:
                    ethnic = "锡伯";
                    break;
                case 39:
                    ethnic = "阿昌";
                    break;
                case 40:
                    ethnic = "普米";
                    break;
                case 41:
                    ethnic = "塔吉克";
                    break;
                case 42:
                    ethnic = "怒";
                    break;
                case 43:
                    ethnic = "乌孜别克";
                    break;
                case 44:
                    ethnic = "俄罗斯";
                    break;
                case 45:
                    ethnic = "鄂温克";
                    break;
                case 46:
                    ethnic = "德昂";
                    break;
                case 47:
                    ethnic = "保安";
                    break;
                case 48:
                    ethnic = "裕固";
                    break;
                case 49:
                    ethnic = "京";
                    break;
                case 50:
                    ethnic = "塔塔尔";
                    break;
                case 51:
                    ethnic = "独龙";
                    break;
                case 52:
                    ethnic = "鄂伦春";
                    break;
                case 53:
                    ethnic = "赫哲";
                    break;
                case 54:
                    ethnic = "门巴";
                    break;
                case 55:
                    ethnic = "珞巴";
                    break;
                case 56:
                    ethnic = "基诺";
                    break;
                case 97:
                    ethnic = "其他";
                    break;
                case 98:
                    ethnic = "外国血统中国籍人士";
                    break;
                default:
                    ethnic = "";
                    break;
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        card.ehtnic = ethnic;

        // Birthday is 16 bytes at 50..65, i.e. 8 characters.
        byte[] birthdayBytes = new byte[16];
        for (int x = 0; x < 16; x++)
            birthdayBytes[x] = data[x + 50];
        String birthday = "";
        try {
            birthday = new String(birthdayBytes, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        card.birthday = birthday;

        // Address is 70 bytes at 66..135, i.e. 35 characters.
        byte[] addrBytes = new byte[70];
        for (int x = 0; x < 70; x++)
            addrBytes[x] = data[x + 66];
        String addr = "";
        try {
            addr = new String(addrBytes, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        card.address = addr;

        // Card number is 36 bytes at 136..171, i.e. 18 characters.
        byte[] cardNumBytes = new byte[36];
        for (int x = 0; x < 36; x++)
            cardNumBytes[x] = data[x + 136];

        String cardNumber = "";
        try {
            cardNumber = new String(cardNumBytes, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        card.number = cardNumber;

        // Signing authority is 30 bytes at 172..201, i.e. 15 characters.
        byte[] cardDepart = new byte[30];
        for (int x = 0; x < 30; x++)
            cardDepart[x] = data[x + 172];

        String cardDepartName = "";
        try {
            cardDepartName = new String(cardDepart, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        card.signedBy = cardDepartName;

        // Start date is 16 bytes at 202..217, i.e. 8 characters.
        byte[] startLife = new byte[16];
        for (int x = 0; x < 16; x++)
            startLife[x] = data[x + 202];

        String usefulLifeStart = "";
        try {
            usefulLifeStart = new String(startLife, "UTF-16LE");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        card.startDate = usefulLifeStart;

        // End date is 16 bytes at 218..233, the last bytes the parser reads.
        byte[] endLife = new byte[16];
        for (int x = 0; x < 16; x++)
            endLife[x] = data[x + 218];

        String usefulLifeEnd = "";
        try {
            usefulLifeEnd = new String(endLife, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        card.endDate = usefulLifeEnd;

        return card;
    }

    /**
     * 从帧 byte[4..7] 读 LE 长度，取出下标 8 起的该长度数据；长度不大于 0 时返回 null。
     */
    public static byte[] extractData(byte[] result) {
        byte[] data = null;
        // Same length check as decryptFrame, but the body is copied without decryption; result
        // needs at least 8 bytes, and null comes back when the length is not positive or would run
        // past the end.
        int decryptLen = ByteUtils.bytesToInt(new byte[]{result[4], result[5], result[6], result[7]});
        if (decryptLen > 0 && decryptLen <= result.length - 8) {
            data = new byte[decryptLen];
            System.arraycopy(result, 8, data, 0, decryptLen);
        }
        return data;
    }

    /**
     * Checks whether the frame type bytes are 0x05 0x10.
     */
    public static boolean isWriteCardResponse(byte[] result) {
        // The same 0x05 0x10 type test that extractString applies; result needs at least 4 bytes.
        if (result[2] == 0x05 && result[3] == 0x10) {
            return true;
        }
        return false;
    }

    /**
     * get string data
     */
    public static String extractString(byte[] result) {
        String rString = "";
        if (result[2] == 0x05 && result[3] == 0x10) {
            // Everything from index 8 to the end is decoded with the platform default charset; any
            // other type yields an empty string.
            byte[] data = Arrays.copyOfRange(result, 0x08, result.length);
            rString = new String(data);
        }
        return rString;
    }

    /**
     * Gets the header of frames.
     */
    public static byte[] headerOf(byte[] data) {
        // Splits at index 9, the same boundary as bodyOf, so the two results together hold every
        // byte of data.
        return Arrays.copyOfRange(data, 0, 9);
    }

    /**
     * Gets the body of frames.
     */
    public static byte[] bodyOf(byte[] data) {
        // data needs at least 9 bytes; exactly 9 gives an empty body.
        return Arrays.copyOfRange(data, 9, data.length);
    }

    /**
     * 构造 22 字节命令帧：固定头 + bodyData 前 9 字节（下标 12 起）。
     */
    public static byte[] buildFrameA(byte[] bodyData) {
        // Indexes 1, 7 and 10 are not set and stay zero; bodyData needs at least 9 bytes and fills
        // 12..20, so index 21 is zero too.
        byte[] frame = new byte[22];
        frame[0] = 0x16;
        frame[2] = (byte) 0xAA;
        frame[3] = (byte) 0xAA;
        frame[4] = (byte) 0xAA;
        frame[5] = (byte) 0x96;
        frame[6] = 0x69;

        frame[8] = 0x0D;
        frame[9] = 0x02;
        frame[11] = (byte) 0xFF;

        System.arraycopy(bodyData, 0, frame, 12, 9);
        return frame;
    }

    /**
     * 构造 64 字节命令帧：固定头 + bodyData 前 9 字节（下标 12 起）。
     */
    public static byte[] buildFrameB(byte[] bodyData) {
        // Same first 21 bytes as buildFrameA, with indexes 21..63 left zero to fill a 64-byte
        // packet.
        byte[] frame = new byte[64];
        frame[0] = 0x16;
        frame[2] = (byte) 0xAA;
        frame[3] = (byte) 0xAA;
        frame[4] = (byte) 0xAA;
        frame[5] = (byte) 0x96;
        frame[6] = 0x69;

        frame[8] = 0x0D;
        frame[9] = 0x02;
        frame[11] = (byte) 0xFF;

        System.arraycopy(bodyData, 0, frame, 12, 9);
        return frame;
    }

    /**
     * 判断 byte[0..159] 里是否有任意非零字节。
     */
    public static boolean hasNonZeroInRange(byte[] block) {
        boolean nonZero = false;
        // Scans all 160 bytes without stopping at the first hit, so block needs at least 160
        // bytes; an all-zero range gives false.
        for (int index = 0; index < 160; index++) {
            if (block[index] != 0) {
                nonZero = true;
            }
        }
        return nonZero;
    }

    /**
     * 判断 data 是否是 3 字节全 0xFF（读取失败的哨兵）。
     */
    public static boolean isAllFF(byte[] data) {
        // (byte) 0xFF equals -1, so this matches readFrame's failure marker exactly; the length
        // test keeps a longer response that merely begins with three 0xFF bytes from matching.
        return data.length == 3 && data[0] == (byte) 0xFF && data[1] == (byte) 0xFF
                && data[2] == (byte) 0xFF;
    }
}
