package com.szsicod.print.io;

import android.content.Context;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the USB ESC/POS printer SDK's USB port (no printer can be had here): a printer that
 * records every byte it is sent, and prints each write in hex on standard output.
 */
public class USBAPI implements InterfaceAPI {
    /** All bytes that reached the printer since the process started. */
    public static final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private boolean open;

    public USBAPI(Context context) {
    }

    @Override
    public int openDevice() {
        open = true;
        return 0;
    }

    @Override
    public int writeBuffer(byte[] data) {
        if (!open) {
            return -1;
        }
        synchronized (received) {
            received.write(data, 0, data.length);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format(" %02x", b & 0xff));
        }
        System.out.println("  [USB printer] " + data.length + " bytes:" + hex);
        return data.length;
    }
}
