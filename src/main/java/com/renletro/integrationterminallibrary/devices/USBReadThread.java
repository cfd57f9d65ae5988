/*
 * Background thread that collects framed replies from a bulk endpoint and passes each complete
 * frame to the subclass through onDataReceived. A frame starts with a 64-byte packet whose bytes 2
 * and 3 hold a little-endian length, and the frame is that length plus 5 bytes, gathered from
 * further 64-byte packets. The thread ends on interrupt, on a first packet that is not exactly 64
 * bytes, on a short follow-up packet, on an exception, or once release has cleared the connection.
 */
package com.renletro.integrationterminallibrary.devices;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

public abstract class USBReadThread extends Thread{
    private UsbDeviceConnection mUSBConnection;
    private UsbEndpoint mEndpointRead;

    public USBReadThread(UsbDeviceConnection usbDeviceConnection, UsbEndpoint usbEndpoint){
        mUSBConnection = usbDeviceConnection;
        mEndpointRead = usbEndpoint;
    }

    @Override
    public void run() {
        super.run();
        int nBufferSize = 0;
        int timeout = 500;
        int offset = 0;
        while (!isInterrupted()) {
            if (mUSBConnection == null || mEndpointRead == null)
                return;
            try{
                int ncount = 0;
                byte[] tmpbuf = new byte[64];
                // Polls up to 10000 times with a 500 ms timeout until a transfer returns a nonzero
                // count; a negative count also ends the polling.
                for (int i=0; i<10000; i++) {
                    ncount = mUSBConnection.bulkTransfer(mEndpointRead, tmpbuf, tmpbuf.length, timeout);
                    if (ncount != 0) {
                        break;
                    }
                }
                if (ncount == 64) {
                    nBufferSize = tmpbuf[2] & 0xFF;
                    nBufferSize = nBufferSize + ((tmpbuf[3] & 0xFF) << 8);
                    // Bytes 0x80 and 0x00 give 133: the first packet supplies 64 bytes, the second
                    // 64, and the third only 5.
                    nBufferSize += 5;
                    byte[] recv = new byte[nBufferSize];
                    // A frame shorter than one packet is delivered straight from the first packet.
                    if (nBufferSize < 64) {
                        System.arraycopy(tmpbuf, 0, recv, 0, nBufferSize);
                        onDataReceived(recv);
                        continue;
                    }
                    System.arraycopy(tmpbuf, 0, recv, 0, 64);
                    offset = 64;
                    // Reads further packets until the whole frame length has been copied; the
                    // last packet may be only partly copied.
                    while (offset < nBufferSize) {
                        tmpbuf = new byte[64];
                        ncount = mUSBConnection.bulkTransfer(mEndpointRead, tmpbuf, tmpbuf.length, timeout);
                        // A short follow-up packet drops the partly collected frame and ends the
                        // thread.
                        if (ncount != 64)
                            return;
                        int remain = nBufferSize - offset;
                        if (remain < 64)
                            System.arraycopy(tmpbuf, 0, recv, offset, remain);
                        else
                            System.arraycopy(tmpbuf, 0, recv, offset, 64);

                        offset += 64;
                    }
                    onDataReceived(recv);
                    continue;
                }
                break;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
    }

    /**
     * Closes the connection and clears both fields, so the run loop returns at its next null
     * check.
     */
    public void release() {
        try{
            if (mUSBConnection != null) {
                mUSBConnection.close();
                mEndpointRead = null;
                mUSBConnection = null;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public abstract void onDataReceived(byte[] data);
}
