/*
 * Stand-in for the Telpo terminal SDK's smart-card reader (the terminal can't be had): a reader
 * that opens, with no card in its slot, so power-on fails and nothing answers APDUs.
 */
package com.telpo.tps550.api.reader;

import android.content.Context;

public class SmartCardReader {

    private boolean open;

    public SmartCardReader(Context context) {
    }

    public boolean open() {
        open = true;
        return true;
    }

    /** False: there is no card to power. */
    public boolean iccPowerOn() {
        return false;
    }

    public boolean iccPowerOff() {
        return open;
    }

    /** null: no card answers. */
    public byte[] transmit(byte[] apdu) {
        return null;
    }

    public void close() {
        open = false;
    }
}
