/*
 * Each controller owns its own link and transport, and the constructor opens the link before any
 * callback can run. Nothing in this class opens the link again, so callbacks after onStateChanged
 * go to a released device, and onConnect is only a status read.
 */
package brisato.ccid;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Follows the reader's card slot over the USB device's own link (UsbCcidDevice), apart from the
 * HardwareInterface that carries the reader's commands: on connecting and on each status read it
 * reads the slot's status (0x65), after a transfer it sends the slot check (0x63), and a change of
 * the card's power state ends the link. The mode is the reader's channel mode, which this link
 * doesn't use. Made without a USB manager and device, as Reader makes it, the link never opens and
 * each step fails quietly.
 */
final class SlotController {
    private final UsbCcidDevice device = new UsbCcidDevice();
    private final CcidTransport transport = new CcidTransport();

    SlotController(UsbManager usbManager, UsbDevice usbDevice, byte mode) {
        device.open(usbManager, usbDevice);
    }

    void onConnect() {
        onStatusRead();
    }

    void onStatusRead() {
        // The one-byte buffers and the read's outcome are thrown away; only the exchange with the
        // device counts.
        transport.readFromDevice(device, new byte[1], new byte[1]);
    }

    void onTransfer() {
        transport.getStatusViaDevice(device);
    }

    void onStateChanged() {
        device.release();
    }
}
