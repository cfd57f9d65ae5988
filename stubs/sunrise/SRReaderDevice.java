package sunrise;

import android.bluetooth.BluetoothAdapter;

import com.renletro.packet.CardPacket;
import com.renletro.reader.CardReader;
import com.renletro.reader.StateListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the SR card reader (a device: reached over Bluetooth at an address, or over USB
 * OTG) with a blank SIM card in its slot. The card holds ICCID 89860012345678901234, an unwritten
 * IMSI (all FF) and blank MSISDN and SMS-parameter records, and answers the GSM commands SELECT,
 * GET RESPONSE, READ/UPDATE BINARY, READ/UPDATE RECORD and the blank card's IMSI write (F4) over
 * that file tree. APDUs reach it only while the link is open and the card powered on. The reader
 * has no ID card on it.
 */
public class SRReaderDevice implements CardReader {
    private static final int CLOSED = 0;
    private static final int CONNECTED = 3;

    private final Map<Integer, byte[]> files = new HashMap<>();
    private final Map<Integer, Integer> recordLength = new HashMap<>();
    private int state = CLOSED;
    private boolean powered;
    private int selected = 0x3F00;
    private StateListener stateListener;

    public SRReaderDevice() {
        for (int df : new int[] {0x3F00, 0x7F10, 0x7F20, 0x7FF0}) {
            files.put(df, new byte[0]);
        }
        files.put(0x2FE2, hex("98680021436587092143")); // the ICCID, nibble-swapped
        files.put(0x6F07, filled(9)); // IMSI
        files.put(0x6F40, filled(2 * 28)); // MSISDN: two records of 28 bytes
        recordLength.put(0x6F40, 28);
        files.put(0x6F42, filled(2 * 40)); // SMS parameters (SMS centre): two records of 40 bytes
        recordLength.put(0x6F42, 40);
    }

    /** The USB reader: it is plugged in. */
    @Override
    public int open() {
        return changeState(CONNECTED);
    }

    /** The Bluetooth reader: it answers at any well-formed address. */
    @Override
    public int open(String address) {
        return BluetoothAdapter.checkBluetoothAddress(address) ? changeState(CONNECTED) : -1;
    }

    /** Powers the card down and drops the link. */
    @Override
    public int close() {
        powered = false;
        return changeState(CLOSED);
    }

    private int changeState(int newState) {
        state = newState;
        if (stateListener != null) {
            stateListener.stateChanged(state);
        }
        return 0;
    }

    @Override
    public int state() {
        return state;
    }

    @Override
    public void setStateAdapter(StateListener stateAdapter) {
        stateListener = stateAdapter;
    }

    /** The card's ATR, once the link is open. */
    @Override
    public CardPacket cardPowerOn() {
        if (state != CONNECTED) {
            return null;
        }
        powered = true;
        selected = 0x3F00;
        return new CardPacket().setData(hex("3B021450"));
    }

    @Override
    public CardPacket transmitAPDU(CardPacket packet) {
        if (!powered || packet == null) {
            return null;
        }
        return new CardPacket().setData(transceive(packet.getData()));
    }

    private byte[] transceive(byte[] apdu) {
        if (apdu.length < 5) {
            return hex("6700");
        }
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        int p3 = apdu[4] & 0xFF;
        byte[] body = Arrays.copyOfRange(apdu, 5, apdu.length);
        byte[] file = files.get(selected);
        Integer record = recordLength.get(selected);
        switch (apdu[1] & 0xFF) {
            case 0xA4: // SELECT by file id
                int fid = body.length == 2 ? ((body[0] & 0xFF) << 8) | (body[1] & 0xFF) : -1;
                if (!files.containsKey(fid)) {
                    return hex("9404");
                }
                selected = fid;
                return hex("9F16");
            case 0xC0: // GET RESPONSE: size, file id and type (1 MF, 2 DF, 4 EF)
                byte[] fields = {0, 0, (byte) (file.length >> 8), (byte) file.length,
                        (byte) (selected >> 8), (byte) selected,
                        (byte) (selected == 0x3F00 ? 1 : file.length == 0 ? 2 : 4)};
                return ok(Arrays.copyOf(fields, p3));
            case 0xB0: // READ BINARY at offset P1P2
                return read(file, record == null, (p1 << 8) | p2, p3);
            case 0xD6: // UPDATE BINARY
                return write(file, record == null, (p1 << 8) | p2, body);
            case 0xB2: // READ RECORD P1
                return read(file, record != null, record == null ? 0 : (p1 - 1) * record, p3);
            case 0xDC: // UPDATE RECORD P1
                return write(file, record != null, record == null ? 0 : (p1 - 1) * record, body);
            case 0xF4: // the blank card's IMSI write: the IMSI twice; only while it is unwritten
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

    // The reader has no ID card on it: the ID-card exchange and other reader commands find none.
    @Override
    public CardPacket openId() {
        return null;
    }

    @Override
    public CardPacket authId(CardPacket packet) {
        return null;
    }

    @Override
    public CardPacket readInfo(CardPacket packet) {
        return null;
    }

    @Override
    public int closeId() {
        return -1;
    }

    @Override
    public CardPacket transCmd(CardPacket packet) {
        return null;
    }
}
