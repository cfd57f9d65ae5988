/*
 * Runs a background loop that polls an ID-card reader module for a card and, when asked, reads the
 * card's text and photo, reporting each step to the Handler. open() connects and opens the reader
 * and starts the loop, read() sets flags and wakes it, and close() ends it. The loop and read()
 * share the volatile flags and hand off through this object's monitor, so a read request cuts a
 * poll wait short. Every exchange goes through command(), which frames one command, checks the
 * answer's XOR byte and gives back the status and data.
 */
package com.renletro.work.identityreclib;

import android.app.Activity;
import android.os.Handler;

import com.synjones.idcard.IDCard;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Watches the ID-card reader for a card and reads it on request, telling the handler: CARD_FOUND
 * when a card comes, READING when a read starts, CARD_READ with the card (IDCard) as obj.
 * The reader module speaks the ID-card SAM frames: AA AA AA 96 69, a 2-byte length (big-endian,
 * of what follows), the command and parameter (or, in answers, the 3-byte status) and data, and a
 * check byte (the XOR of the length and everything after it).
 */
public class IDCardReaderThread extends Thread {

    public static final int CARD_FOUND = 32;
    public static final int CARD_READ = 48;
    public static final int READING = 50;

    private static final byte[] PREAMBLE = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};
    private static final int TIMEOUT_MILLIS = 3000;

    private Activity activity;
    private Handler handler;
    private ReaderInterface reader;
    private volatile boolean running;
    /**
     * True from read() until the loop's readCard() returns, whatever the outcome.
     */
    private volatile boolean reading;
    private volatile boolean readRequested;

    public void setActivityAndHandler(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    /** Opens the reader on device (null: the one the preferences name) and starts watching; false when it won't open. */
    public boolean open(String device) {
        // A Thread can be started only once, so a second successful open() on the same object
        // throws IllegalThreadStateException.
        reader = DeviceConnectManager.getInstance().connect(activity, device);
        reader.setActivityAndHandler(activity, handler);
        if (!reader.open()) {
            return false;
        }
        running = true;
        start();
        return true;
    }

    /** Reads the card that is there. */
    public synchronized void read() {
        reading = true;
        readRequested = true;
        handler.obtainMessage(READING).sendToTarget();
        // read() holds the monitor while setting the flag, so the loop either sees readRequested
        // before it waits or is already waiting and gets this notify.
        notifyAll();
    }

    public boolean isReading() {
        return reading;
    }

    /** Stops watching and closes the reader. */
    public void close() {
        running = false;
        // Notifying under the monitor wakes the loop from its poll wait so it sees running false
        // at once instead of after up to a second.
        synchronized (this) {
            notifyAll();
        }
        if (reader != null) {
            reader.close();
        }
    }

    @Override
    public void run() {
        // present stays true after a successful read, so no further search runs; only a failed
        // read clears it and resumes polling for a card.
        boolean present = false;
        while (running) {
            if (readRequested) {
                readRequested = false;
                IDCard card = readCard();
                reading = false;
                if (card != null) {
                    handler.obtainMessage(CARD_READ, card).sendToTarget();
                } else {
                    present = false;
                }
            } else if (!present && findCard()) {
                present = true;
                handler.obtainMessage(CARD_FOUND).sendToTarget();
            }
            synchronized (this) {
                try {
                    if (running && !readRequested) {
                        // Polls every 200 ms while no card is known and idles for 1000 ms once one
                        // is; read() and close() cut the wait short with notifyAll.
                        wait(present ? 1000 : 200);
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private boolean findCard() {
        byte[] answer = command(0x20, 0x01);
        // Index 2 is always in range because command() rejects answers shorter than three status
        // bytes plus the check byte.
        return answer != null && answer[2] == (byte) 0x9F;
    }

    /** Selects the card and reads its text and photo; null when either fails. */
    private IDCard readCard() {
        byte[] select = command(0x20, 0x02);
        if (select == null || select[2] != (byte) 0x90) {
            return null;
        }
        byte[] info = command(0x30, 0x01);
        if (info == null || info[2] != (byte) 0x90 || info.length < 7) {
            return null;
        }
        // The answer is three status bytes, two big-endian lengths, then the text and photo; for
        // lengths 256 and 1024 it must hold at least 7 + 1280 = 1287 bytes.
        int textLength = ((info[3] & 0xFF) << 8) | (info[4] & 0xFF);
        int photoLength = ((info[5] & 0xFF) << 8) | (info[6] & 0xFF);
        if (info.length < 7 + textLength + photoLength) {
            return null;
        }
        return new IDCard(Arrays.copyOfRange(info, 7, 7 + textLength),
                Arrays.copyOfRange(info, 7 + textLength, 7 + textLength + photoLength));
    }

    /** Sends a command; the answer's status and data, or null when no good answer comes. */
    private byte[] command(int command, int parameter) {
        DataTransChannel channel = reader.getDataTransChannel();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(PREAMBLE, 0, PREAMBLE.length);
        byte[] body = {0x00, 0x03, (byte) command, (byte) parameter};
        frame.write(body, 0, body.length);
        // The check covers the length and command bytes but not the preamble: for command 0x20
        // with parameter 0x01 it is 0x00^0x03^0x20^0x01 = 0x22.
        frame.write(check(body, body.length));
        if (!channel.send(frame.toByteArray())) {
            return null;
        }
        byte[] head = channel.receive(PREAMBLE.length + 2, TIMEOUT_MILLIS);
        if (head == null || !Arrays.equals(Arrays.copyOf(head, PREAMBLE.length), PREAMBLE)) {
            return null;
        }
        // The length counts status, data and check byte, so a length under 4 can't hold a whole
        // answer and gives null.
        int length = ((head[5] & 0xFF) << 8) | (head[6] & 0xFF);
        byte[] rest = length < 4 ? null : channel.receive(length, TIMEOUT_MILLIS);
        if (rest == null) {
            return null;
        }
        // The check is recomputed over the two length bytes and everything received but the last
        // byte, then compared with that last byte.
        byte[] checked = new byte[2 + length];
        checked[0] = head[5];
        checked[1] = head[6];
        System.arraycopy(rest, 0, checked, 2, length);
        if ((byte) check(checked, checked.length - 1) != checked[checked.length - 1]) {
            return null;
        }
        return Arrays.copyOf(rest, length - 1);
    }

    private static int check(byte[] bytes, int length) {
        int check = 0;
        for (int i = 0; i < length; i++) {
            check ^= bytes[i];
        }
        // Bytes are sign-extended to int before the XOR; masking with 0xFF keeps the low 8 bits,
        // and the caller casts back to byte to compare.
        return check & 0xFF;
    }
}
