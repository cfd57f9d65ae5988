/*
 * Acts as the ReaderHost of an NfcIdCardReader, which drives the decode-server protocol and calls
 * back here to run APDU batches on the card and to report results. A caller runs
 * EnableSystemNFCMessage, then isNFC on each discovered tag, then readIDCard, which connects the
 * NfcB card, runs read() until the reading ends or 30 s pass, and closes it. openId, authId and
 * readInfo each pack the card's replies into a CardPacket tagged with their own command byte.
 */
package sunrise.nfc;

import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.os.Handler;
import android.os.Message;

import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.nfc.NfcIdCardReader;
import com.renletro.nfc.ReaderHost;
import com.renletro.packet.CardPacket;
import com.renletro.reader.ManagerInfo;
import com.renletro.reader.ReaderUtil;
import com.renletro.reader.SrLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads resident ID cards held to the phone's NFC reader (NfcB, in reader mode), decoded by the
 * decode server through NfcIdCardReader. The page's handler gets a message with arg1 0 and the
 * card (IdentityCardZ) as obj when a card was read, or arg1 -11 with the error code as what.
 */
public class SRnfcCardReader implements ReaderHost {

    static final String TAG = "SRnfcCardReader";
    /**
     * Command bytes that tag the reply packets built by exchange().
     */
    static final byte OPEN_ID = (byte) 0xA3;
    static final byte AUTH_ID = (byte) 0xA4;
    static final byte READ_INFO = (byte) 0xA5;
    /** How long a reading may take before the card is let go. */
    private static final long READ_MILLIS = 30000;
    /** Opening a card: SELECT FILE 6002 (its serial) and READ BINARY of its 16 bytes. */
    private static final byte[][] OPEN_APDUS = {
            {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x02},
            {(byte) 0x80, (byte) 0xB0, 0x00, 0x00, 0x10}};

    private final Handler handler;
    protected final Activity activity;
    private final ManagerInfo managerInfo;
    private NfcIdCardReader reader;
    private NfcB nfcB;
    /**
     * Starts at -7 and is set to -6 by the first failed exchange; nothing here sets it back, so it
     * stays -6 for the rest of this object's life.
     */
    private int failCode = -7;

    public SRnfcCardReader(Handler handler, Activity activity, String host, int port,
                           String account, String password, String key) {
        this.handler = handler;
        this.activity = activity;
        managerInfo = new ManagerInfo().host(host).port(port).accessAccount(account)
                .accessPassword(password).key(key);
    }

    /** Starts reader mode for NFC-B cards; each card found goes to callback. */
    public void EnableSystemNFCMessage(NfcAdapter.ReaderCallback callback) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter == null) {
            throw new IllegalStateException("no NFC on this device");
        }
        adapter.enableReaderMode(activity, callback,
                NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
    }

    public void DisableSystemNFCMessage() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter != null) {
            adapter.disableReaderMode(activity);
        }
    }

    /** Whether the tag is an NFC-B card; if so, it is the card that readIDCard reads. */
    public boolean isNFC(Tag tag) {
        NfcB card = NfcB.get(tag);
        if (card == null) {
            return false;
        }
        // Precondition of readIDCard: nfcB is null until a tag passes here, and readIDCard on a
        // null nfcB throws a NullPointerException that it doesn't catch.
        nfcB = card;
        return true;
    }

    /** Reads the card that isNFC took; the outcome goes to the handler. */
    public void readIDCard() {
        try {
            nfcB.connect();
        } catch (IOException e) {
            SrLog.logErrorWithTag(TAG, "connect: " + e.getMessage());
            // Reported through handlerError as what -1 with arg1 -11.
            handlerError(-1);
            return;
        }
        try {
            read();
        } finally {
            // Closed only after read() returns, since the whole reading runs over this connection.
            try {
                nfcB.close();
            } catch (IOException e) {
                SrLog.logErrorWithTag(TAG, "close: " + e.getMessage());
            }
        }
    }

    /** Runs one reading with the card in the field and waits until it ends. */
    protected void read() {
        if (reader == null) {
            reader = new NfcIdCardReader(this);
        }
        // startReading runs while this thread holds the lock, so a notify on the lock from the
        // reading can't land before the wait starts.
        synchronized (reader.lock) {
            reader.startReading();
            try {
                // Returns when notified on the lock or after READ_MILLIS, whichever comes first;
                // on timeout the card is let go whether or not the reading finished.
                reader.lock.wait(READ_MILLIS);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and returns at once.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** This device's register code for the given seed, which the result reports carry. */
    public String getRegisterCode(String seed) {
        // SHA-1 hex of the seed followed by the device serial, upper-cased, and also stored in
        // managerInfo as its reader code.
        String code = ReaderUtil.sha1Hex(seed + ReaderUtil.getDeviceSerial(activity)).toUpperCase();
        managerInfo.setReaderCode(code);
        return code;
    }

    /** The identity (JSON object) that the decode server's login gets; null clears it. */
    public void setIdentity(String identity) throws JSONException {
        if (identity == null) {
            managerInfo.identity(null);
            return;
        }
        JSONObject json = new JSONObject(identity);
        Map<String, Object> map = new HashMap<>();
        // Copies only the top-level keys; nested objects and arrays stay JSONObject and JSONArray
        // values, and bad JSON throws before managerInfo is touched.
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.get(key));
        }
        managerInfo.identity(map);
    }

    /** One APDU to the card and its answer (data and status word). */
    protected byte[] transceive(byte[] apdu) throws IOException {
        return nfcB.transceive(apdu);
    }

    /** Sends the APDUs in turn and answers the packet of the card's replies. */
    private byte[] exchange(byte command, List<byte[]> apdus) {
        ByteArrayOutputStream replies = new ByteArrayOutputStream();
        int status = 0;
        try {
            // Stops at the first failure; the replies gathered so far are still packed, with
            // status 1.
            for (byte[] apdu : apdus) {
                byte[] reply = transceive(apdu);
                if (reply == null) {
                    throw new IOException("no answer");
                }
                // Each reply goes out as a two-byte big-endian length and its bytes; write(int)
                // keeps only the low 8 bits, so the shift gives the high byte.
                replies.write(reply.length >> 8);
                replies.write(reply.length);
                replies.write(reply);
            }
        } catch (IOException | RuntimeException e) {
            SrLog.logErrorWithTag(TAG, "card: " + e.getMessage());
            failCode = -6;
            status = 1;
        }
        int size = replies.size();
        // Pads with zeros to a multiple of 16: 14 bytes get 2 more, while 16 get (16 - 0) % 16 =
        // 0.
        replies.write(new byte[(16 - size % 16) % 16], 0, (16 - size % 16) % 16);
        byte[] wire = new CardPacket().withCommand(command).setData(replies.toByteArray()).getBytes();
        // Byte 5 of the built packet carries the outcome: 0 when every APDU was answered, 1
        // otherwise.
        wire[5] = (byte) status;
        return wire;
    }

    /** The APDUs of a command block. */
    static List<byte[]> apdus(byte[] block) {
        List<byte[]> apdus = new ArrayList<>();
        for (int at = 0; at + 2 <= block.length; ) {
            int length = ((block[at] & 0xFF) << 8) | (block[at + 1] & 0xFF);
            // A zero length ends the list, so zero padding stops the parse, and a block running
            // past the end is dropped: {0,3,1,2,3,0,0} gives one APDU {1,2,3}.
            if (length == 0 || at + 2 + length > block.length) {
                break;
            }
            byte[] apdu = new byte[length];
            System.arraycopy(block, at + 2, apdu, 0, length);
            apdus.add(apdu);
            at += 2 + length;
        }
        return apdus;
    }

    @Override
    public byte[] openId() {
        List<byte[]> apdus = new ArrayList<>();
        // The arrays of OPEN_APDUS go into the list as they are, not copied.
        for (byte[] apdu : OPEN_APDUS) {
            apdus.add(apdu);
        }
        return exchange(OPEN_ID, apdus);
    }

    @Override
    public byte[] authId(byte[] commands) {
        return exchange(AUTH_ID, apdus(commands));
    }

    @Override
    public byte[] readInfo(byte[] commands) {
        return exchange(READ_INFO, apdus(commands));
    }

    @Override
    public ManagerInfo getManagerInfo() {
        return managerInfo;
    }

    @Override
    public Context getmContext() {
        return activity;
    }

    @Override
    public void handlerMessage(int what, int arg1) {
        handler.obtainMessage(what, arg1, 0).sendToTarget();
    }

    @Override
    public void handlerError(int code) {
        Message message = handler.obtainMessage(code);
        // arg1 -11 marks an error, with the error code carried as what.
        message.arg1 = -11;
        message.sendToTarget();
    }

    @Override
    public int getFailCode() {
        return failCode;
    }

    @Override
    public void readIDSuccess(IdentityCardZ card) {
        handler.obtainMessage(0, 0, 0, card).sendToTarget();
    }
}
