/*
 * Implements IPOSCardReader on a POS SDK with two paths: contactless commands go through the NFC
 * reader from DeviceManager, and contact IC commands go through PosCardManager. findIDCard()
 * starts an NFC search, passes any discovered Tag to the caller's ReaderCallback, and closes the
 * NFC reader as soon as that callback returns. transceive() returns the NFC reply with one extra
 * zero byte appended. icCardTransmitApdu() returns the card's response data followed by its status
 * bytes. findICCard() and stopFindICCard() reuse the NFC search methods.
 */
package com.renletro.reader.pos;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.utils.PosByteArray;
import com.renletro.device.DeviceManager;
import com.renletro.util.ByteUtil2;
import com.renletro.reader.RemoteLog;

public class JBPosNFC implements IPOSCardReader {
    String TAG = getClass().getName();
    private PosCardManager mPosCardManager;
    /**
     * Holds the last callback given to findIDCard; findICCard searches again with this same
     * callback.
     */
    NfcAdapter.ReaderCallback nfcCallBack = null;

    public JBPosNFC() {
        mPosCardManager = PosCardManager.getDefault();
    }

    @Override
    public void init() {

    }

    @Override
    public boolean findIDCard(NfcAdapter.ReaderCallback callback) {
        // true once the search has been started; false only when starting it throws. The search
        // result arrives later through the CallBack.
        boolean ret = true;
        try {
            nfcCallBack = callback;
            DeviceManager.getInstance().getNfcReader().searchCard(60 * 1000, new CallBack() {
                @Override
                public void onSuccess(IntentParams intentParams) {
                    Tag tag = intentParams.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                    if (null != tag) {

                        try {
                            nfcCallBack.onTagDiscovered(tag);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                // Runs after onTagDiscovered returns or throws, so the caller must
                                // finish its exchanges with the tag inside that callback. A
                                // failure to close is logged and swallowed.
                                DeviceManager.getInstance().getNfcReader().closeNfc();
                            } catch (Exception e) {
                                RemoteLog.log(e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onFail(int code, String message) {

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    @Override
    public void stopFindIDCard() {
    }

    @Override
    public boolean isConnected() {
        // Reports connected without checking any device state.
        return true;
    }

    @Override
    public byte[] transceive(byte[] command) {
        byte[] ret = null;
        try {
            PosByteArray rsp = new PosByteArray();
            rsp = DeviceManager.getInstance().getNfcReader().transceive(command);
            // The extra last byte stays 0 because Java zero-fills new arrays: a 2-byte reply
            // becomes 3 bytes ending in 0x00. Any exception makes the method return null.
            ret = new byte[rsp.buffer.length + 1];
            System.arraycopy(rsp.buffer, 0, ret, 0, ret.length - 1);
        } catch (Exception e) {
            e.printStackTrace();
            ret = null;
        }
        return ret;
    }

    @Override
    public boolean findICCard() {
        return findIDCard(nfcCallBack);
    }

    @Override
    public void stopFindICCard() {
        stopFindIDCard();
    }

    @Override
    public byte[] icCardTransmitApdu(byte[] command) {
        byte[] ret = null;
        try {
            if (null != mPosCardManager) {
                PosByteArray response = new PosByteArray();
                PosByteArray status = new PosByteArray();
                // Fills the response and status objects in place; both buffers are read after the
                // call.
                mPosCardManager.transmitApduToCard(command, command.length, response, status);
                if (response.buffer != null) {
                    // Example: a 2-byte response and a 2-byte status buffer give a 4-byte result,
                    // response first.
                    ret = new byte[response.buffer.length + status.buffer.length];
                    System.arraycopy(response.buffer, 0, ret, 0, response.buffer.length);
                    System.arraycopy(status.buffer, 0, ret, response.buffer.length, status.buffer.length);
                } else {
                    // With no response data, only the status buffer is returned.
                    ret = status.buffer;
                }
                RemoteLog.log(ByteUtil2.bytesToHex(ret, 0, 0, ret.length));
            }
        } catch (Exception e) {
            RemoteLog.log(e.getMessage());
            RemoteLog.log(ByteUtil2.bytesToHex(ret, 0, 0, ret.length));
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public boolean icCardPowerOn() {
        // Resets the contact card; only a return code of 0 counts as powered on.
        int ret = mPosCardManager.resetCard();
        return 0 == ret ? true : false;
    }

    @Override
    public void icCardPowerOff() {
        Bundle bundle = new Bundle();
        bundle.putString("picccard-mode", "h");
        // Removes the card with the mode option put into the Bundle just above.
        mPosCardManager.removeCard(bundle);
    }
}
