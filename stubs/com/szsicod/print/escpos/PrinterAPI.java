package com.szsicod.print.escpos;

import com.szsicod.print.io.InterfaceAPI;

import java.io.UnsupportedEncodingException;

/**
 * Stand-in for the USB ESC/POS printer SDK's command layer (the vendor SDK can't be had): turns
 * text and cuts into ESC/POS bytes and writes them to the connected port.
 */
public class PrinterAPI {
    private InterfaceAPI io;

    public int connect(InterfaceAPI io) {
        this.io = io;
        return io.openDevice();
    }

    /** Writes the text in the given charset, as the printer's code page takes it. */
    public int printString(String text, String charset) throws UnsupportedEncodingException {
        return write(text.getBytes(charset));
    }

    /** GS V: feeds n dots, then cuts in full (mode 0) or in part (mode 1). */
    public int cutPaper(int n, int mode) {
        return write(new byte[] {0x1d, 0x56, (byte) (65 + mode), (byte) n});
    }

    private int write(byte[] data) {
        return io == null ? -1 : io.writeBuffer(data);
    }
}
