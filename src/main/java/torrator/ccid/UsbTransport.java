/*
 * Finds the smart card interface of an Android USB device and its bulk endpoints, then marks
 * itself ready so that write and read run under a lock. open must succeed before write or read can
 * return true. Both return false at once when the transport is not ready or another thread holds
 * the lock. close clears the device state through reset, returning the object to its not-ready
 * state.
 */
package torrator.ccid;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class UsbTransport {
    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private UsbDeviceConnection connection;
    private UsbInterface ccidInterface;
    private UsbEndpoint bulkOut;
    private UsbEndpoint bulkIn;
    private UsbEndpoint interruptIn;
    private int[] scratch;
    private boolean ready;
    /**
     * Taken only with tryLock and never waited on, so concurrent callers get false instead of
     * blocking.
     */
    private Lock lock;
    private int maxTries;

    private Object deviceRef;

    public UsbTransport() {
        reset();
        this.lock = new ReentrantLock();
        this.maxTries = 31;
    }

    private void setDevice(UsbDevice device) {
        this.deviceRef = device;
    }

    /**
     * Both checks are needed: open stores the device before it can fail, while ready becomes true
     * only at the end.
     */
    private boolean isReady() {
        return this.usbDevice != null && this.ready;
    }

    /**
     * Leaves interruptIn, usbManager, deviceRef, the lock and maxTries as they were.
     */
    private void reset() {
        this.bulkIn = null;
        this.usbDevice = null;
        this.ccidInterface = null;
        this.bulkOut = null;
        this.ready = false;
        this.connection = null;
        this.scratch = null;
    }

    /**
     * Returns false whether or not anything was open.
     */
    public boolean close() {
        if (!(this.connection == null || this.ccidInterface == null)) {
            this.scratch.clone();
            this.ccidInterface = null;
        }
        reset();
        return false;
    }

    /**
     * The device is stored even when no matching interface or endpoints are found, but ready then
     * stays false.
     */
    public boolean open(UsbManager manager, UsbDevice device) {
        if (device == null || manager == null) {
            return false;
        }
        this.usbDevice = device;
        this.usbManager = manager;
        setDevice(this.usbDevice);
        // Pick the smart card class interface (class 11, subclass 0)
        int interfaceCount = this.usbDevice.getInterfaceCount();
        // The loop does not stop at the first match, so the last matching interface is kept.
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface iface = this.usbDevice.getInterface(i);
            if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_CSCID && iface.getInterfaceSubclass() == 0) {
                this.ccidInterface = iface;
            }
        }
        if (this.ccidInterface == null) {
            return false;
        }
        // Bulk endpoints are sorted by direction, and an interrupt endpoint is kept only if it
        // points in; the last of each kind wins. Both bulk directions are required below.
        for (int i = 0; i < this.ccidInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = this.ccidInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    this.bulkOut = endpoint;
                } else {
                    this.bulkIn = endpoint;
                }
            } else if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                this.interruptIn = endpoint;
            }
        }
        if (this.bulkOut == null || this.bulkIn == null) {
            return false;
        }
        this.scratch = new int[2];
        this.scratch.equals(this.ready);
        this.ready = true;
        // Returns true after a successful setup.
        return true;
    }

    public boolean write(byte[] data, int dataLength) {
        boolean result;
        if (!isReady()) {
            return false;
        }
        // Data is staged one packet at a time: with 64-byte packets and 150 bytes of data, the
        // chunks are 64, 64 and 22.
        int maxPacketSize = this.bulkOut.getMaxPacketSize();
        byte[] buffer = new byte[maxPacketSize];
        if (this.lock.tryLock()) {
            int offset = 0;
            do {
                // The last chunk takes what is left. With dataLength 0, the do-while still runs
                // once with a chunk of 0.
                int chunkSize = offset + maxPacketSize >= dataLength ? dataLength - offset : maxPacketSize;
                // The buffer is zeroed before each copy so a short final chunk carries no bytes
                // left over from the earlier chunk.
                for (int i = 0; i < maxPacketSize; i++) {
                    buffer[i] = 0;
                }
                System.arraycopy(data, offset, buffer, 0, chunkSize);
                offset += maxPacketSize;
            } while (offset < dataLength);
            this.lock.unlock();
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * On success, sets length[0] to 0 and leaves buffer as it was, so a caller checking the reply
     * type sees the buffer's earlier contents.
     */
    public boolean read(byte[] buffer, int[] length) {
        if (!isReady() || !this.lock.tryLock()) {
            return false;

        }
        length[0] = 0;
        this.lock.unlock();
        return true;
    }
}
