/*
 * Holds one frame as a raw byte array that serves as both its parsed form and its wire form. parse
 * copies the whole input buffer into the payload, toBytes returns that same array, and each
 * CardPacket override forwards to one of the two setPayload overloads.
 */
package com.renletro.bluetooth;

import com.renletro.packet.CardPacket;

import java.io.IOException;

public class PayloadFrame extends CardPacket {
    private byte[] payload = new byte[0];

    public PayloadFrame setPayload(int offset, int len, byte... buf) {
        // A negative len leaves the previous payload untouched; in both cases the frame itself is
        // returned so calls can be chained.
        if(len>=0) {
            payload = new byte[len];
            System.arraycopy(buf, offset, payload, 0, len);
        }
        return this;
    }

    public PayloadFrame setPayload(byte... buf) {
        return setPayload(0, buf.length, buf);
    }

    @Override
    public void parse(byte[] buf, int offset) throws IOException {
        if(buf == null) {
            throw new IOException("数据格式不正确");
        } else {
            // The offset argument is ignored, so the whole buffer becomes the payload.
            setPayload(buf);
        }
    }

    @Override
    public byte[] toBytes() {
        return getPayload();
    }

    @Override
    public CardPacket setPayloadRange(int offset, int len, byte[] buf) {
        return setPayload(offset, len, buf);
    }

    @Override
    public void parse(byte[] buf) throws IOException {
        parse(buf, 0);
    }

    @Override
    public byte[] getPayload() {
        return payload;
    }

    @Override
    public CardPacket setPayloadBytes(byte[] buf) {
        return setPayload(buf);
    }
}
