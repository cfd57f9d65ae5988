/*
 * Stand-in for a GSM SIM card (it can't be had), as the POS service's card slot, the SR reader and
 * the card dispenser hold one. It answers SELECT by file id (9F16), GET RESPONSE (size, file id
 * and type: 1 MF, 2 DF, 4 EF), READ/UPDATE BINARY and READ/UPDATE RECORD over its file tree, and,
 * on a blank card, the IMSI write (F4: the IMSI twice, only while it is unwritten).
 */
package com.renletro.reader.standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SimCard {
    private final Map<Integer, byte[]> files = new HashMap<>();
    private final Map<Integer, Integer> recordLength = new HashMap<>();
    private int selected = 0x3F00;
    private boolean blank;

    /** A card with its MF only. */
    public SimCard() {
        files.put(0x3F00, new byte[0]);
    }

    /** Adds a transparent EF holding these digits nibble-swapped, as the card stores ICCID and IMSI. */
    public SimCard put(int fid, String digits) {
        StringBuilder swapped = new StringBuilder();
        for (int i = 0; i + 1 < digits.length(); i += 2) {
            swapped.append(digits.charAt(i + 1)).append(digits.charAt(i));
        }
        files.put(fid, hex(swapped.toString()));
        return this;
    }

    /**
     * Adds the GSM tree: DFs 7F10, 7F20 and 7FF0, the IMSI (EF 6F07; null: unwritten, all FF, on a
     * blank card) and blank MSISDN (6F40) and SMS-parameter (6F42) records, two of 28 and 40 bytes.
     */
    public SimCard gsm(String imsi) {
        for (int df : new int[] {0x7F10, 0x7F20, 0x7FF0}) {
            files.put(df, new byte[0]);
        }
        blank = imsi == null;
        if (blank) {
            files.put(0x6F07, filled(9));
        } else {
            put(0x6F07, "809" + imsi);
        }
        files.put(0x6F40, filled(2 * 28));
        recordLength.put(0x6F40, 28);
        files.put(0x6F42, filled(2 * 40));
        recordLength.put(0x6F42, 40);
        return this;
    }

    /** Powers the card on: the MF is selected. */
    public void powerOn() {
        selected = 0x3F00;
    }

    public byte[] atr() {
        return hex("3B021450");
    }

    /** The APDU and its answer in hex. */
    public String transceive(String apdu) {
        StringBuilder answer = new StringBuilder();
        for (byte b : transceive(hex(apdu))) {
            answer.append(String.format("%02X", b));
        }
        return answer.toString();
    }

    public byte[] transceive(byte[] apdu) {
        if (apdu == null || apdu.length < 5) {
            return hex("6700");
        }
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        int p3 = apdu[4] & 0xFF;
        byte[] body = Arrays.copyOfRange(apdu, 5, apdu.length);
        byte[] file = files.get(selected);
        Integer record = recordLength.get(selected);
        // Only the INS byte picks the answer and the class byte is never checked, so any CLA is
        // taken here; a GSM SIM answers 6E00 to a class other than A0, and VERIFY CHV (20) is not
        // among the cases, so it gets 6D00.
        switch (apdu[1] & 0xFF) {
            case 0xA4: // SELECT by file id
                int fid = body.length == 2 ? ((body[0] & 0xFF) << 8) | (body[1] & 0xFF) : -1;
                if (!files.containsKey(fid)) {
                    return hex("9404");
                }
                selected = fid;
                return hex("9F16");
            case 0xC0: // GET RESPONSE: size, file id and type of the selected file, zero-filled to P3 bytes
                byte[] fields = {0, 0, (byte) (file.length >> 8), (byte) file.length,
                        (byte) (selected >> 8), (byte) selected,
                        (byte) (selected == 0x3F00 ? 1 : file.length == 0 ? 2 : 4)};
                return ok(Arrays.copyOf(fields, p3));
            case 0xB0: // READ BINARY at offset P1P2, P3 bytes
                return read(file, record == null, (p1 << 8) | p2, p3);
            case 0xD6: // UPDATE BINARY
                return write(file, record == null, (p1 << 8) | p2, body);
            case 0xB2: // READ RECORD P1 (absolute mode)
                return read(file, record != null, record == null ? 0 : (p1 - 1) * record, p3);
            case 0xDC: // UPDATE RECORD P1
                return write(file, record != null, record == null ? 0 : (p1 - 1) * record, body);
            case 0xF4: // the blank card's IMSI write
                if (!blank) {
                    return hex("6D00");
                }
                byte[] imsi = files.get(0x6F07);
                if (body.length != 2 * imsi.length || !Arrays.equals(imsi, filled(imsi.length))) {
                    return hex("6A80");
                }
                System.arraycopy(body, 0, imsi, 0, imsi.length);
                return hex("9000");
            default:
                return hex("6D00");
        }
    }

    /**
     * No access condition is checked: reads and updates go ahead with no CHV verified, whereas a
     * GSM SIM with CHV1 enabled answers 9804 until it is verified for files such as the IMSI.
     */
    private static byte[] read(byte[] file, boolean rightKind, int offset, int length) {
        if (file.length == 0 || !rightKind) {
            return hex("9400"); // no EF of that kind selected
        }
        if (offset < 0 || offset + length > file.length) {
            return hex("9402"); // out of range
        }
        return ok(Arrays.copyOfRange(file, offset, offset + length));
    }

    private static byte[] write(byte[] file, boolean rightKind, int offset, byte[] data) {
        if (file.length == 0 || !rightKind) {
            return hex("9400");
        }
        if (offset < 0 || offset + data.length > file.length) {
            return hex("9402");
        }
        System.arraycopy(data, 0, file, offset, data.length);
        return hex("9000");
    }

    private static byte[] ok(byte[] data) {
        byte[] response = Arrays.copyOf(data, data.length + 2);
        response[data.length] = (byte) 0x90;
        return response;
    }

    private static byte[] filled(int length) {
        byte[] data = new byte[length];
        Arrays.fill(data, (byte) 0xFF);
        return data;
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
