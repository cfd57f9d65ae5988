/*
 * Joins one UsbTransport, opened on the given device at construction, to a CcidProtocol shared
 * with the caller, and passes on the protocol's codes. These are 0 on success, 1 on a failed or
 * malformed exchange, and 2 when the reader flags an error; 255 means the transport or protocol is
 * missing.
 */
package torrator.ccid;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class CcidLink {
    private CcidProtocol protocol;
    private UsbTransport transport;

    public CcidLink(UsbManager usbManager, UsbDevice usbDevice, CcidProtocol ccidProtocol) {
        this.protocol = ccidProtocol;
        this.transport = new UsbTransport();
        // If open returns false, the transport stays not ready, so its write fails and exchanges
        // return 1.
        this.transport.open(usbManager, usbDevice);
    }

    public int getStatus() {
        return (this.transport == null || this.protocol == null) ? 255 : this.protocol.getSlotStatus(this.transport);
    }

    public int readStatus(int[] statusOut) {
        int result;
        byte[] slotStatus = new byte[2];
        byte[] errorCode = new byte[2];
        // On the 255 path, statusOut is left as the caller passed it.
        if (this.transport == null || this.protocol == null) {
            result = 255;
        } else {
            result = this.protocol.exchangeWithUsb(this.transport, slotStatus, errorCode);
            // The error code goes in the high byte and the slot status in the low byte, both
            // taken as unsigned.
            statusOut[0] = ((errorCode[1] & 0xFF) << 8) | (slotStatus[0] & 0xFF);
        }
        return result;
    }

    public void disconnect() {
        if (this.transport != null) {
            this.transport.close();
        }
    }
}
