package com.szsicod.print.io;

/**
 * Stand-in for the USB ESC/POS printer SDK's port type (the vendor SDK can't be had): a port that
 * opens and takes raw bytes.
 */
public interface InterfaceAPI {
    int openDevice();

    int writeBuffer(byte[] data);
}
