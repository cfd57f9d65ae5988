/*
 * Stand-in for the JB POS device SDK's device manager (the POS can't be had): its NFC reader has no
 * card in its field, so a search ends in onFail when its time is up (unless closed first), and
 * APDUs get no answer.
 */
package com.renletro.device;

import com.pos.sdk.utils.PosByteArray;
import com.renletro.reader.pos.CallBack;

public class DeviceManager {

    /** The POS's NFC reader. */
    public static class NfcReader {
        private Thread search;

        public synchronized void searchCard(final int timeoutMillis, final CallBack callBack) {
            closeNfc();
            search = new Thread(() -> {
                try {
                    Thread.sleep(timeoutMillis);
                    callBack.onFail(-1, "no card");
                } catch (InterruptedException closed) {
                    // the search was closed
                }
            }, "POS NFC search");
            search.setDaemon(true);
            search.start();
        }

        public synchronized void closeNfc() {
            if (search != null) {
                search.interrupt();
                search = null;
            }
        }

        public PosByteArray transceive(byte[] command) {
            throw new IllegalStateException("no card in the NFC field");
        }
    }

    private static final DeviceManager INSTANCE = new DeviceManager();
    private final NfcReader nfcReader = new NfcReader();

    public static DeviceManager getInstance() {
        return INSTANCE;
    }

    public NfcReader getNfcReader() {
        return nfcReader;
    }
}
