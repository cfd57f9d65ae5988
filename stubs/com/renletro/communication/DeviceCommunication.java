/* Stand-in for the Bluetooth card reader SDK (XGD) that SrXGDApi drives; the reader can't be had. */
package com.renletro.communication;

import android.content.Context;

import com.renletro.connect.ConnectType;
import com.renletro.icc.IccCommands;
import com.renletro.search.CardSearcher;

/**
 * The link to the Bluetooth reader. No reader is within reach here: connect reports the reader
 * disconnected, so there is no card handler (null), and card searches fail.
 */
public class DeviceCommunication {
    private final CardSearcher searcher = new CardSearcher();

    public void init(ConnectType type, Context context) {
    }

    public void connect(String address, DeviceConnectListener listener) {
        listener.onDeviceDisConnected();
    }

    public IccCommands getIcCardHandler() {
        return null;
    }

    public CardSearcher getCardSearcher() {
        return searcher;
    }

    public void release() {
    }
}
