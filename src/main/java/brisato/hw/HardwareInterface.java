/*
 * Drives a USB smart-card reader through Android's USB host API. Init picks the interface with
 * class CSCID and subclass 0 and collects its bulk in/out endpoints and an optional interrupt-in
 * endpoint. It then opens the device and claims that interface. After that, Tx and Rx move data
 * over the bulk pair, each guarded by one shared lock taken with tryLock. getSerialNumber reads
 * descriptors on the control pipe through usbGetDesc and controlTransfer. Log output is filtered
 * by the debugLevel bitmask and goes to logcat, or to a FileLogger once setLog has enabled it.
 */
package brisato.hw;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HardwareInterface {

    private static final String DBG_TAG = "SC-HW";
    private static final int INTERFACE_SUBCLASS_HID = 0;

    /**
     * Each flag is a single bit. OR them together to form the level passed to setLog, and a
     * message category is emitted only when its bit is set in debugLevel.
     */
    public final static int DBG_NONE = (byte) 0x00;
    public final static int DBG_ERROR = (byte) 0x01;
    public final static int DBG_WARN = (byte) 0x02;
    public final static int DBG_INFO = (byte) 0x04;
    public final static int DBG_DBG = (byte) 0x08;
    public final static int DBG_BUFFER = (byte) 0x10;

    /**
     * Holds the same device as usbDevice and is handed out untyped by getmDevObj.
     */
    private Object usbDeviceObj;
    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private UsbInterface usbInterface;
    private UsbDeviceConnection connection;
    private UsbEndpoint outEndpoint;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint interruptEndpoint;
    private boolean initialized;
    private int debugLevel;

    /**
     * Shared by Rx and Tx so that only one bulk transfer sequence runs at a time.
     */
    private Lock lock;
    private HWType hwType;

    private boolean logToFile;
    private FileLogger logger;

    /**
     * Only the three listed HWType values are accepted, and any other value throws. Setting
     * debugLevel to 0xFF turns on every category, and with logToFile false all output goes to
     * logcat until setLog is called.
     */
    public HardwareInterface(HWType hwType) {
        resetState();
        switch (hwType) {
            case eEMPTY:
            case eUSB:
            case eRS232:
                this.hwType = hwType;
                lock = new ReentrantLock();

                debugLevel = 0xFF;
                logToFile = false;

                break;
            default:
                throw new IllegalArgumentException("Hardware Interface HWType is invalid");
        }
    }

    /**
     * Afterwards IsDevSet reports false, so Rx and Tx throw until Init succeeds again.
     */
    private void resetState() {
        usbDevice = null;
        usbInterface = null;
        connection = null;
        outEndpoint = null;
        inEndpoint = null;
        initialized = false;
    }

    /**
     * A message reaches the file only when setLog has created a logger and set logToFile. In every
     * other case it goes to logcat at error priority.
     */
    private void logError(String msg) {
        if ((debugLevel & DBG_ERROR) != 0) {
            if (logger == null) {
                Log.e(DBG_TAG, msg);
            } else {
                if (logToFile) {
                    logger.logError(msg);
                } else {
                    Log.e(DBG_TAG, msg);
                }
            }
        }
    }

    /**
     * Same routing as logError, gated by the DBG_DBG bit.
     */
    private void logDebug(String msg) {
        if ((debugLevel & (DBG_DBG)) != 0) {
            if (logger == null) {
                Log.d(DBG_TAG, msg);
            } else {
                if (logToFile) {
                    logger.logDebug(msg);
                } else {
                    Log.d(DBG_TAG, msg);
                }
            }
        }
    }

    /**
     * Same routing as logDebug, gated by DBG_BUFFER. It is used for the per-byte hex dumps in Rx
     * and Tx.
     */
    private void logBuffer(String msg) {
        if ((debugLevel & (DBG_BUFFER)) != 0) {
            if (logger == null) {
                Log.d(DBG_TAG, msg);
            } else {
                if (logToFile) {
                    logger.logBuffer(msg);
                } else {
                    Log.d(DBG_TAG, msg);
                }
            }
        }
    }

    /**
     * The interface is released before the connection is closed. A release failure is only logged,
     * and the method returns false on every path.
     */
    public boolean Close() {
        logDebug("HardwareInterface-Close");
        if (connection != null) {
            if (usbInterface != null) {
                if (false == connection.releaseInterface(usbInterface)) {
                    logError("HW releaseInterface Fail!");
                } else {
                    logDebug("HW releaseInterface Successfully!");

                }
                usbInterface = null;
            }
            connection.close();
        }
        resetState();

        return false;
    }

    /**
     * Throws IllegalArgumentException when an argument is null, no matching interface or bulk pair
     * exists, permission is missing, openDevice returns null, or the claim fails. Otherwise it
     * returns true. usbDevice is stored before these checks, so a failed Init leaves it set while
     * initialized stays false.
     */
    public boolean Init(UsbManager manager, UsbDevice usbDev) {

        logDebug("HardwareInterface-Init");

        UsbDeviceConnection tempConnection = null;

        if (usbDev != null && manager != null) {
            usbDevice = usbDev;
            usbManager = manager;
        } else {
            throw new IllegalArgumentException("UsbDevice or Manager is null");
        }

        usbDeviceObj = usbDevice;

        // choose interface
        for (int i = 0, cnt = usbDevice.getInterfaceCount(); i < cnt; i++) {
            UsbInterface intf = usbDevice.getInterface(i);
            // The loop does not break, so when several interfaces match, the last one is used.
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_CSCID
                    && intf.getInterfaceSubclass() == INTERFACE_SUBCLASS_HID) {
                usbInterface = intf;
                logDebug("Got UsbInterface : " + usbInterface.toString());
            }
        }

        if (usbInterface == null) {
            throw new IllegalArgumentException("UsbInterface is null");
       }
        // choose endpoint
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            // Any bulk endpoint that is not OUT is taken as the bulk input, and later matches
            // overwrite earlier ones. The interrupt endpoint is optional, since only the bulk pair
            // is checked below.
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    outEndpoint = endpoint;
                    logDebug("Got EndpointOut : " + outEndpoint.toString());
                } else {
                    inEndpoint = endpoint;
                    logDebug("Got EndpointIn : " + inEndpoint.toString());
                }
            } else if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT
                    && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                interruptEndpoint = endpoint;
                logDebug("Got EndpointInterrupt : " + interruptEndpoint.toString());
            }
        }

        if (outEndpoint == null || inEndpoint == null) {
            logError("not all endpoints found");
            throw new IllegalArgumentException("not all endpoints found");
        }

        if (usbInterface != null) {
            boolean res = false;
            if (usbManager.hasPermission(usbDevice)) {
                tempConnection = usbManager.openDevice(usbDevice);
                if (tempConnection != null) {
                    // With force set to false, the claim does not detach a kernel driver already
                    // bound to the interface.
                    res = tempConnection.claimInterface(usbInterface, false);
                    if (!res) {
                        // The handle is closed here so it is not left open when the claim failure
                        // throws below.
                        tempConnection.close();
                        tempConnection = null;
                    } else {
                        connection = tempConnection;
                    }
                } else {
                    throw new IllegalArgumentException("UsbDeviceConnection is null");
                }
            } else {
                throw new IllegalArgumentException("USB Device Permission denied");
            }

            if (res == false) {
                throw new IllegalArgumentException("Claim Interface Fail");
            }
        }
        initialized = true;
        return true;
    }

    /**
     * Returns true only between a successful Init and the next Close.
     */
    public boolean IsDevSet() {
        if (usbDevice == null || !initialized) {
            logError("Hardware Interface is not ready");
            return false;
        }

        return true;
    }

    /**
     * pLength[0] goes in as the maximum number of bytes to read and comes back as the count
     * received. The timeout is 1000000 ms. Returns false when another thread holds the lock or the
     * transfer returns a negative value. An exception from bulkTransfer is logged and leaves byRes
     * at 0, so the call then succeeds with pLength[0] set to 0.
     */
    public boolean Rx(byte[] pBuffToRecv, int[] pLength) {
        logDebug("HardwareInterface-Rx");
        int byRes = 0;

        if (!IsDevSet()) {
            String msg = new String("Device is not initialed");
            logError(msg);
            throw new IllegalArgumentException(msg);
        }

        // tryLock never waits: a concurrent Rx or Tx makes this call fail immediately.
        if (lock.tryLock()) {
            try {
                byRes = connection.bulkTransfer(inEndpoint, pBuffToRecv, pLength[0], 1000000);
            } catch (Exception e) {
                logError("HW RX Exception : " + e.getMessage());
            }

            if (byRes >= 0) {
                logDebug("Bulk Read " + Integer.toString(byRes) + " bytes successfully");
                for (int i = 0; i < byRes; i++) {
                    logBuffer("pBuffToSend[" + i + "]=" + Integer.toHexString(pBuffToRecv[i] & 0xff));
                }

                pLength[0] = byRes;
            } else {
                logError("bulk read error(" + byRes + ") : " + inEndpoint.toString());
                // There is no finally block, so each exit path must release the lock itself.
                lock.unlock();
                return false;
            }

            lock.unlock();
            return true;

        } else {
            logError("Device CMD trylock fail");
        }

        return false;
    }

    /**
     * Splits the buffer into chunks of the OUT endpoint's max packet size and sends each one with
     * its own bulk transfer. For example, with a packet size of 64 and a length of 150, totalLen
     * steps 0, 64, 128 and the chunks are 64, 64 and 22. A length of 0 still sends one zero-length
     * transfer.
     */
    public boolean Tx(byte[] pBuffToSend, int intBufLength) {

        int byRes = 0;
        int sendLen = 0;
        int totalLen = 0;
        final int packetSize = outEndpoint.getMaxPacketSize();
        byte[] pTempSendBuff = new byte[packetSize];

        logDebug("HardwareInterface-Tx");

        if (!IsDevSet()) {
            String msg = new String("Device is not initialed");
            logError(msg);
            throw new IllegalArgumentException(msg);
        }

        if (lock.tryLock()) {
            do {
                // This branch picks the final chunk, which is shorter than or equal to packetSize.
                if ((totalLen + packetSize) >= intBufLength) {
                    sendLen = intBufLength - totalLen;
                } else {
                    sendLen = packetSize;
                }

                // Clean buffer
                for (int i = 0; i < packetSize; i++) {
                    // Clearing the buffer keeps bytes from the previous chunk out of the tail.
                    // Only sendLen bytes are passed to the transfer.
                    pTempSendBuff[i] = 0;
                }

                try {
                    System.arraycopy(pBuffToSend, totalLen, pTempSendBuff, 0,
                                     sendLen);
                    for (int i = 0; i < sendLen; i++) {
                        logBuffer("pBuffToSend[" + i + "]=" + Integer.toHexString(pTempSendBuff[i] & 0xff));
                    }
                    byRes = connection.bulkTransfer(outEndpoint,
                                                    pTempSendBuff, sendLen, 1000000);
                } catch (Exception e) {
                    logError("HW TX Exception : " + e.getMessage());
                }

                if (byRes < 0) {
                    logError("bulk write error(" + byRes + ") : " + outEndpoint.toString());
                    // The lock is released before this early return, just as on the success path.
                    lock.unlock();
                    return false;
                } else {
                    logDebug("Bulk write " + Integer.toString(byRes) + " bytes successfully");
                }
                // totalLen is the offset of the next chunk. It grows by a full packet even after
                // the last short chunk, which is what ends the loop.
                totalLen += packetSize;
            } while (totalLen < intBufLength);

            lock.unlock();
            return true;

        } else {
            logError("Device CMD trylock fail");
            return false;
        }
    }

    public HWType getHWType() {
        return hwType;
    }

    /**
     * Only valid after Init, because the endpoint is null before then.
     */
    public int getMaxRxPkLength() {
        return inEndpoint.getMaxPacketSize();
    }

    public int getMaxTxPkLength() {
        return outEndpoint.getMaxPacketSize();
    }

    /**
     * Reads the 18-byte device descriptor, whose byte 16 is the serial-number string index. An
     * index of 0 yields a length of 0 and a result of true. Otherwise it fetches string descriptor
     * 0, takes its first LANGID from bytes 2 and 3 (little-endian), and then reads the serial
     * string in that language. pSerialNum receives the raw UTF-16LE bytes, and bBufLenSer[0]
     * receives their count.
     */
    public boolean getSerialNumber(byte[] pSerialNum, byte[] bBufLenSer) {
        logDebug("getSerialNumber");

        boolean bResult = false;
        byte[] Index = new byte[1];
        byte[] langId = new byte[2];

        byte[] pBuffer = new byte[18];

        logDebug("getDevDescriptor");

        if (getDevDescriptor(pBuffer, Index)) {
            if (Index[0] == 0) {
                logDebug("No avaliable Serial Number");
                bBufLenSer[0] = 0;
                bResult = true;
            } else {
                logDebug("Serial Number index is " + Index[0]);

                byte[] ser = new byte[24];
                byte[] lang = new byte[255];

                logDebug("getStringLanguageID");

                boolean bGetLanguSuccess = false;

                if (langId != null) {
                    bGetLanguSuccess = getStringDescriptor(lang, (byte) 0, 0);
                    if (bGetLanguSuccess || lang[0] != 4) {
                        langId[0] = lang[2];
                        langId[1] = lang[3];
                    }
                }

                if (!bGetLanguSuccess) {
                    logError("Fail to get Language ID");
                } else if (!getStringDescriptor(ser, Index[0], ((langId[1] & 0xFF) << 8)
                        | (langId[0] & 0xFF))) {
                    logError("Fail to get STring Descriptor");
                } else {
                    logDebug("get StringDescriptor ");
                    logDebug("SerialNum[0] = " + ser[0]);

                    // bLength counts the 2-byte header. For example, bLength 18 gives 16 serial
                    // bytes, which is 8 UTF-16 characters.
                    bBufLenSer[0] = (byte) (ser[0] - 2);

                    try {
                        // Copying starts at offset 2 to skip bLength and bDescriptorType. An
                        // overflow of pSerialNum is caught, and the length is reset to 0.
                        System.arraycopy(ser, 2, pSerialNum, 0, bBufLenSer[0]);
                        bResult = true;
                    } catch (Exception e) {
                        logError("copy buffer Exception : " + e.getMessage());
                        bBufLenSer[0] = 0;
                    }
                }
            }

        }
        return bResult;
    }

    /**
     * Issues a standard GET_DESCRIPTOR request (0x80, 6) with wValue set to type 3 in the high
     * byte and the index in the low byte, and wIndex set to the language ID. Up to 64 bytes are
     * requested. The call succeeds only if the reply's type byte equals 3. Buffer must hold the
     * whole reply, or the copy in usbGetDesc fails.
     */
    private boolean getStringDescriptor(byte[] Buffer, byte bIndex,
                                        int langId) {
        boolean bResult = true;
        int[] tempLength = new int[1];
        tempLength[0] = 64;
        byte[] pTempBuffer = new byte[64];

        logDebug("getStringDescriptor");

        if (!usbGetDesc(Buffer, 0x80, 0x6, 0x300 | (bIndex & 0x00FF),
                        langId & 0xFFFF, pTempBuffer, tempLength)) {
            bResult = false;
        } else {
            if (pTempBuffer[1] != 0x3) {
                logError("received descriptor type not match");
                bResult = false;
            }
        }
        return bResult;
    }

    /**
     * wValue 0x0100 selects the device descriptor, and the 18 bytes requested are its standard
     * size.
     */
    private boolean getDevDescriptor(byte[] Buffer, byte[] Index) {
        final int UE_GET_DESCRIPTOR = 0x06;
        final int UE_DESC_DEVICE = 1;
        boolean bResult = true;

        byte[] pTempBuffer = new byte[64];
        int[] tempLength = new int[1];
        tempLength[0] = 18;

        bResult = usbGetDesc(Buffer, 0x80, UE_GET_DESCRIPTOR,
                             (UE_DESC_DEVICE << 8), 0, pTempBuffer, tempLength);

        if (bResult) {
            // Offset 16 of a device descriptor is iSerialNumber.
            Index[0] = Buffer[16];
        }

        return bResult;
    }

    /**
     * Returns the device stored by Init, or null before the first Init.
     */
    public Object getmDevObj() {
        return usbDeviceObj;
    }

    /**
     * Each call builds a new FileLogger, which writes a timestamped separator line to the file
     * when storage is mounted. level replaces debugLevel, and log chooses between the file and
     * logcat.
     */
    public void setLog(Context context, boolean log, int level) {

        logger = new FileLogger(context);
        debugLevel = level;
        logToFile = log;
    }

    /**
     * The reply lands in pTempBuffer and then tempLength[0] bytes are copied into pBuffer.
     * tempLength[0] must not exceed pTempBuffer's size on entry. A null pBuffer throws, and a
     * pBuffer too small for the received length makes the call return false.
     */
    public boolean usbGetDesc(byte[] pBuffer, int bmRequestType,
                              int bRequest, int wValue, int wIndex, byte[] pTempBuffer,
                              int[] tempLength) {

        logDebug("getDesc");

        boolean bResult = true;

        if (pBuffer == null) {
            throw new IllegalArgumentException(
                    "getDesc parameter is invalid");
        }

        if (!controlTransfer(bmRequestType, bRequest, wValue, wIndex,
                             pTempBuffer, tempLength, 1000)) {
            bResult = false;
        } else {
            try {
                System.arraycopy(pTempBuffer, 0, pBuffer, 0, tempLength[0]);

            } catch (Exception e) {
                logError("copy buffer Exception : " + e.getMessage());
                bResult = false;
            }

        }

        return bResult;
    }

    /**
     * tempLength[0] goes in as the requested length and comes back as the received length. Short
     * replies are logged but accepted. Timeout is in milliseconds.
     */
    private boolean controlTransfer(int bmRequestType, int bRequest,
                                    int wValue, int wIndex, byte[] pTempBuffer, int[] tempLength,
                                    int Timeout) {
        int txLength;

        logDebug("CtrlTransfer");
        try {

            txLength = connection.controlTransfer(bmRequestType, bRequest,
                                                  wValue, wIndex, pTempBuffer, tempLength[0], Timeout);
            // A negative count from controlTransfer means the transfer failed. Zero or more is the
            // number of bytes received.
            if (txLength < 0) {
                logError("controlTransfer fail " + txLength);
                return false;
            } else if (txLength < tempLength[0]) {
                logError("controlTransfer short packetage " + txLength);
                tempLength[0] = txLength;
            } else {
                tempLength[0] = txLength;
            }
        } catch (Exception e) {
            logError("get description Exception : " + e.getMessage());
        }

        return true;

    }

}
