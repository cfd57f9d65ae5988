/*
 * Stand-in for an ID-card reader module (its SAM) on a serial port, with a resident ID card on it
 * (neither can be had). It answers the SAM frames: AA AA AA 96 69, a 2-byte length (big-endian, of
 * what follows), command and parameter, a check byte (XOR of the length and what follows it):
 *   20 01 find the card: status 00 00 9F, or 00 00 80 without a card;
 *   20 02 select it: 00 00 90, or 00 00 81;
 *   30 01 read it: 00 00 90, the text and photo lengths (2 bytes each), the 256-byte text and the
 *         1024-byte WLT photo; 00 00 41 without a card;
 *   a bad check byte gets 00 00 10, another command 00 00 21.
 * "serve com.renletro.reader.standin.IdCardModule [PATH [fields]]" puts it on PATH (/dev/ttyS1)
 * holding that card (ResidentCard.SAMPLE without fields).
 */
package com.renletro.reader.standin;

import android_serialport_api.SerialPort;

import cn.com.ralvivan.standin.IdCardTag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class IdCardModule implements SerialPort.Device {

    private static final byte[] PREAMBLE = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};

    private final byte[] text;
    private final byte[] photo;
    private byte[] pending = new byte[0];

    /** A module holding the card with these fields; null: no card on it. */
    public IdCardModule(String[] fields) {
        text = fields == null ? null : IdCardTag.text(fields);
        photo = fields == null ? null : ResidentCard.photo(fields);
    }

    public static void main(String[] args) {
        String path = args.length > 0 ? args[0] : "/dev/ttyS1";
        String[] fields = ResidentCard.fields(Arrays.copyOfRange(args, Math.min(1, args.length), args.length));
        SerialPort.attach(path, new IdCardModule(fields));
        System.out.println("IdCardModule on " + path);
    }

    @Override
    public synchronized void received(byte[] data, OutputStream line) throws IOException {
        pending = concat(pending, data);
        while (pending.length >= PREAMBLE.length + 2) {
            int length = ((pending[5] & 0xFF) << 8) | (pending[6] & 0xFF);
            if (pending.length < 7 + length) {
                return;
            }
            byte[] body = Arrays.copyOfRange(pending, 5, 7 + length);
            pending = Arrays.copyOfRange(pending, 7 + length, pending.length);
            line.write(answer(body));
        }
    }

    private byte[] answer(byte[] body) {
        if (check(body, body.length - 1) != body[body.length - 1] || body.length < 5) {
            return frame(0x10, new byte[0]);
        }
        int command = ((body[2] & 0xFF) << 8) | (body[3] & 0xFF);
        switch (command) {
            case 0x2001:
                return frame(text != null ? 0x9F : 0x80, new byte[0]);
            case 0x2002:
                return frame(text != null ? 0x90 : 0x81, new byte[0]);
            case 0x3001:
                if (text == null) {
                    return frame(0x41, new byte[0]);
                }
                byte[] lengths = {(byte) (text.length >> 8), (byte) text.length, (byte) (photo.length >> 8), (byte) photo.length};
                return frame(0x90, concat(lengths, concat(text, photo)));
            default:
                return frame(0x21, new byte[0]);
        }
    }

    private static byte[] frame(int status, byte[] data) {
        int length = 3 + data.length + 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(PREAMBLE, 0, PREAMBLE.length);
        byte[] body = concat(new byte[]{(byte) (length >> 8), (byte) length, 0, 0, (byte) status}, data);
        out.write(body, 0, body.length);
        out.write(check(body, body.length));
        return out.toByteArray();
    }

    private static byte check(byte[] bytes, int length) {
        byte check = 0;
        for (int i = 0; i < length; i++) {
            check ^= bytes[i];
        }
        return check;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }
}
