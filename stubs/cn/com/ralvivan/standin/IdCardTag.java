/*
 * Stand-in for a resident ID card held to the phone's NFC-B reader (the hardware can't be had). It
 * is the tag service behind an android.nfc.Tag, so NfcB.transceive reaches it as it would reach
 * the card, and it answers the commands that the reader library sends:
 *   ATTRIB (1D ...), SELECT FILE (00 A4 00 00 02 FID), READ BINARY (80 B0 offset length),
 *   GET CHALLENGE (00 84), INTERNAL AUTHENTICATE (00 88) and EXTERNAL AUTHENTICATE (00 82), the
 *   last two checked against the card key that IdCardServer shares.
 * Each answer is the data, the status word and one trailing 00 byte (the library looks for
 * "900000"). Files: 6002 the card's serial (DN), 6011 issuing info, 6012 the 256-byte text,
 * 6013 the 1024-byte WLT photo, 6021 the fingerprint (zeros: none).
 */
package cn.com.ralvivan.standin;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.NfcB;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class IdCardTag extends INfcTag.Stub {

    /** The key the card and the decode server prove themselves with. */
    static final byte[] CARD_KEY = "ralvivan-id-card".getBytes(StandardCharsets.US_ASCII);

    private static final int[] TEXT_FIELDS = {30, 2, 4, 16, 70, 36, 30, 16, 16, 36};

    private final Map<Integer, byte[]> files = new HashMap<>();
    private byte[] selected;
    private byte[] challenge;

    /** A card holding the given serial (16 bytes), text (256 bytes, see text()) and photo. */
    public IdCardTag(byte[] serial, byte[] text, byte[] photo) {
        files.put(0x6002, Arrays.copyOf(serial, 32));
        files.put(0x6011, Arrays.copyOf(serial, 320));
        files.put(0x6012, Arrays.copyOf(text, 256));
        files.put(0x6013, Arrays.copyOf(photo, 1024));
        files.put(0x6021, new byte[1024]);
    }

    /**
     * Lays the card's fields out as the card stores them, UTF-16LE padded with spaces: name, sex
     * code, ethnic code, birth date, address, number, issuing authority, start and end dates.
     */
    public static byte[] text(String... fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < TEXT_FIELDS.length; i++) {
            byte[] field = (i < fields.length ? fields[i] : "").getBytes(StandardCharsets.UTF_16LE);
            for (int at = 0; at < TEXT_FIELDS[i]; at += 2) {
                out.write(at < field.length ? field[at] : ' ');
                out.write(at < field.length ? field[at + 1] : 0);
            }
        }
        return out.toByteArray();
    }

    /** The tag that the system hands the app in an NFC intent's EXTRA_TAG. */
    public Tag toTag() {
        Bundle extras = new Bundle();
        extras.putByteArray(NfcB.EXTRA_APPDATA, new byte[4]);
        extras.putByteArray(NfcB.EXTRA_PROTINFO, new byte[3]);
        Tag tag = new Tag(Arrays.copyOf(files.get(0x6002), 4), new int[]{TagTechnology.NFC_B},
                new Bundle[]{extras}, 1, 1L, this);
        tag.setConnectedTechnology(TagTechnology.NFC_B);
        return tag;
    }

    /** The card's proof for a challenge: the first 8 bytes of AES(card key, challenge). */
    public static byte[] prove(byte[] challenge) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CARD_KEY, "AES"));
            return Arrays.copyOf(cipher.doFinal(Arrays.copyOf(challenge, 16)), 8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized byte[] answer(byte[] command) {
        if (command.length > 0 && command[0] == 0x1D) {
            return reply(new byte[0], 0x9000);
        }
        if (command.length < 5) {
            return reply(new byte[0], 0x6700);
        }
        int ins = command[1] & 0xFF;
        int p = ((command[2] & 0xFF) << 8) | (command[3] & 0xFF);
        int length = command[4] & 0xFF;
        byte[] data = Arrays.copyOfRange(command, 5, Math.min(command.length, 5 + length));
        switch (ins) {
            case 0xA4:
                selected = files.get(((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
                return reply(new byte[0], selected == null ? 0x6A82 : 0x9000);
            case 0xB0:
                if (selected == null || p + length > selected.length) {
                    return reply(new byte[0], 0x6B00);
                }
                return reply(Arrays.copyOfRange(selected, p, p + length), 0x9000);
            case 0x84:
                challenge = new byte[length];
                new SecureRandom().nextBytes(challenge);
                return reply(challenge, 0x9000);
            case 0x88:
                return reply(prove(data), 0x9000);
            case 0x82:
                boolean proven = challenge != null && Arrays.equals(data, prove(challenge));
                challenge = null;
                return reply(new byte[0], proven ? 0x9000 : 0x6300);
            default:
                return reply(new byte[0], 0x6D00);
        }
    }

    private static byte[] reply(byte[] data, int status) {
        byte[] out = Arrays.copyOf(data, data.length + 3);
        out[data.length] = (byte) (status >> 8);
        out[data.length + 1] = (byte) status;
        return out;
    }

    @Override
    public TransceiveResult transceive(int handle, byte[] data, boolean raw) {
        // Every command gets RESULT_SUCCESS here, whatever its length or handle. Android's NFC
        // service answers RESULT_EXCEEDED_LENGTH for data longer than getMaxTransceiveLength, and
        // a failure once the tag is lost.
        return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer(data));
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        // Every cookie counts as current in this stub. Android's service treats a Tag from an
        // earlier discovery as out of date, so a kept Tag goes on working here where it would not
        // on a phone.
        return true;
    }

    @Override
    public boolean isPresent(int handle) {
        return true;
    }

    @Override
    public int connect(int handle, int technology) {
        return 0;
    }

    @Override
    public int reconnect(int handle) {
        return 0;
    }

    @Override
    public int[] getTechList(int handle) {
        return new int[]{TagTechnology.NFC_B};
    }

    @Override
    public boolean isNdef(int handle) {
        return false;
    }

    @Override
    public NdefMessage ndefRead(int handle) {
        return null;
    }

    @Override
    public int ndefWrite(int handle, NdefMessage message) {
        return -1;
    }

    @Override
    public int ndefMakeReadOnly(int handle) {
        return -1;
    }

    @Override
    public boolean ndefIsWritable(int handle) {
        return false;
    }

    @Override
    public int formatNdef(int handle, byte[] key) {
        return -1;
    }

    @Override
    public Tag rediscover(int handle) {
        return null;
    }

    @Override
    public int setTimeout(int technology, int timeout) {
        // The timeout is ignored here and getTimeout always answers 0. Android applies a set
        // timeout to later transceive calls and reports it back, and no transceive here can time
        // out.
        return 0;
    }

    @Override
    public int getTimeout(int technology) {
        return 0;
    }

    @Override
    public void resetTimeouts() {
    }

    @Override
    public boolean canMakeReadOnly(int ndefType) {
        return false;
    }

    @Override
    public int getMaxTransceiveLength(int technology) {
        return 253;
    }

    @Override
    public boolean getExtendedLengthApdusSupported() {
        return false;
    }
}
