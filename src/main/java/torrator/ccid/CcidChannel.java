/*
 * Wraps a CcidLink, built from an Android USB manager and device around this channel's own
 * CcidProtocol, and turns the link's exchanges into integer results. The constructor derives a log
 * tag, a timeout and config bytes from a mode byte. readData, queryLength and queryState each ask
 * the link for a status code, and close releases the link's USB transport.
 */
package torrator.ccid;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class CcidChannel {
    private byte[] config;
    private boolean connected;
    private CcidLink link;
    private String logTag;
    /**
     * modeA takes the first constructor branch, modeC (below 5) the two-byte branch, and modeB the
     * four-byte branch.
     */
    public final byte modeA = 3;
    public final byte modeB = 5;
    public final byte modeC = -1;
    private CcidProtocol protocol = new CcidProtocol();
    private int timeout;

    public CcidChannel(UsbManager usbManager, UsbDevice usbDevice, byte mode) {
        this.link = new CcidLink(usbManager, usbDevice, this.protocol);
        // Mode 3 sets only the tag, leaving config null and timeout 0. For mode -1, -1 >> 2 stays
        // -1, so byte 0 is 5 & -1 = 5 and byte 1 is -1 & 10 = 10; for mode 7, byte 0 is 5 & 1 = 1
        // and byte 1 is 7 & 10 = 2.
        if (mode == 3) {
            this.logTag = new String("Dbg-A-1:");
        } else if (mode < 5) {
            this.logTag = new String("Dbg-A-2:");
            this.timeout = 50;
            this.config = new byte[2];
            this.config[0] = (byte) ((5 & (mode >> 2)) & 255);
            this.config[1] = (byte) ((mode & 10) & 255);
        } else {
            this.logTag = new String("Dbg-A-2:");
            this.timeout = 33;
            this.config = new byte[4];
            this.config[0] = (byte) ((5 & (mode >> 2)) & 255);
            this.config[1] = (byte) ((mode & 10) & 255);
            this.config[2] = (byte) 0;
            this.config[3] = (byte) 3;
        }
    }

    /**
     * The first readStatus result is dropped. A second exchange runs only when the slot status
     * query returns non-zero, and its code is returned, so 0 comes back whenever that query
     * succeeds.
     */
    public int readData(int readLength, byte[] buffer, int timeout) {
        int[] statusHolder = new int[1];
        this.link.readStatus(statusHolder);
        int result = this.link.getStatus();
        if (result != 0) {
            result = this.link.readStatus(statusHolder);
            int status = statusHolder[0];
        }
        return result;
    }

    public int queryLength(byte[] buffer, int length) {
        int result;
        int[] statusHolder = new int[1];
        // The packed value is the error byte times 256 plus the slot status, so it is 5 or less
        // only when the error byte is 0.
        int ccidStatus = this.link.readStatus(statusHolder);
        if (statusHolder[0] <= 5) {
            result = statusHolder[0];
        } else {
            // Status values above 5 return the readStatus result instead.
            result = ccidStatus;
        }
        return result;
    }

    public int queryState(byte[] buffer, int offset, int length) {
        return this.link.getStatus();
    }

    public void close() {
        this.link.disconnect();
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
