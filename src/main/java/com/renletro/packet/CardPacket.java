/*
 * CardPacket builds and parses the framed packets that carry card blocks and command blocks. One
 * mutable byte array holds the packet. The builders replace it, parse replaces it from a received
 * buffer, and the getters decode the header fields and the data from it on every call. Builders
 * return this, so calls can be chained, for example new CardPacket().withCommand(c).setData(d).
 */
package com.renletro.packet;

import java.io.IOException;
import java.util.Arrays;

/**
 * One packet between a card reader, this app and the decode server. Its wire image (the payload)
 * is a 6-byte header, the data, and one end byte:
 * <pre>
 *   0xAA | length (2 bytes, big-endian, the whole packet) | command | 0x00 | status | data | 0x00
 * </pre>
 * The readers' code takes the data as bytes 6 to length - 2. parse checks the size and the length
 * field; the start and end bytes are not checked, because callers decrypt a packet's data in place
 * before they parse it. The getters read the payload as it stands, so a payload too short for the
 * header gives status -1, command 0 and no data.
 */
public class CardPacket {

    public static final int HEADER_LENGTH = 6;
    public static final int MIN_LENGTH = HEADER_LENGTH + 1;
    private static final byte START = (byte) 0xAA;
    private static final byte END = 0x00;

    private byte[] payload = new byte[0];

    public CardPacket() {
    }

    /**
     * For 3 bytes of data the wire is 7 + 3 = 10 bytes long, so wire[1] is 0x00 and wire[2] is
     * 0x0A. Byte 4 is left at zero.
     */
    private static byte[] build(byte command, int status, byte[] data) {
        byte[] wire = new byte[MIN_LENGTH + data.length];
        wire[0] = START;
        wire[1] = (byte) (wire.length >> 8);
        wire[2] = (byte) wire.length;
        wire[3] = command;
        wire[5] = (byte) status;
        System.arraycopy(data, 0, wire, HEADER_LENGTH, data.length);
        wire[wire.length - 1] = END;
        return wire;
    }

    /** An empty packet carrying this command, status 0. */
    public CardPacket withCommand(byte command) {
        payload = build(command, 0, new byte[0]);
        return this;
    }

    /** Keeps the command and status and replaces the data. */
    public CardPacket setData(byte[] data) {
        // getStatus gives -1 when the payload has no header. Without the max, that -1 would be
        // written to the wire as 0xFF.
        payload = build(getCommand(), Math.max(getStatus(), 0), data);
        return this;
    }

    /** A raw one-byte payload, such as the 0xFF that says goodbye before a socket closes. */
    public CardPacket encodeByte(byte b) {
        payload = new byte[]{b};
        return this;
    }

    public void parse(byte[] buf) throws IOException {
        parse(buf, 0);
    }

    public void parse(byte[] buf, int offset) throws IOException {
        if (buf == null || buf.length - offset < MIN_LENGTH) {
            throw new IOException("数据格式不正确");
        }
        // Length bytes 0x00 0x0A read as 10. Masking with 0xFF keeps bytes of 0x80 and above from
        // turning negative.
        int length = ((buf[offset + 1] & 0xFF) << 8) | (buf[offset + 2] & 0xFF);
        // The length must cover at least the header and the end byte, and it must fit in what
        // follows offset. Any bytes beyond the length are ignored.
        if (length < MIN_LENGTH || length > buf.length - offset) {
            throw new IOException("数据长度错误:" + length);
        }
        // The packet is copied, so changes made later to buf don't alter this packet.
        payload = Arrays.copyOfRange(buf, offset, offset + length);
    }

    /**
     * The internal array itself is returned, so writing into it changes the packet.
     */
    public byte[] toBytes() {
        return payload;
    }

    public byte[] getBytes() {
        return toBytes();
    }

    public CardPacket setPayload(byte[] buf) {
        // The packet is cloned, so the caller can reuse buf afterwards.
        payload = buf.clone();
        return this;
    }

    public CardPacket setPayloadRange(int offset, int len, byte[] buf) {
        payload = Arrays.copyOfRange(buf, offset, offset + len);
        return this;
    }

    public CardPacket setPayloadBytes(byte[] buf) {
        return setPayload(buf);
    }

    public byte[] getPayload() {
        return payload;
    }

    public byte getCommand() {
        byte[] wire = getPayload();
        return wire.length >= HEADER_LENGTH ? wire[3] : 0;
    }

    /** 0 means success; -1 when the payload has no header. */
    public int getStatus() {
        byte[] wire = getPayload();
        // Masking the status gives a value from 0 to 255 rather than a negative byte.
        return wire.length >= HEADER_LENGTH ? wire[5] & 0xFF : -1;
    }

    public byte[] getData() {
        byte[] wire = getPayload();
        if (wire.length < MIN_LENGTH) {
            return new byte[0];
        }
        // The data runs from after the header to just before the end byte, so a 7-byte packet
        // yields empty data.
        return Arrays.copyOfRange(wire, HEADER_LENGTH, wire.length - 1);
    }
}
