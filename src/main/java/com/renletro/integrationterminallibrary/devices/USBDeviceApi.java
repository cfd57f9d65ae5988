/*
 * Drives one USB reader through the Android USB host API. connectDevice finds the device whose
 * vendor and product ids were given to initData, opens it and claims its first interface.
 * transDataPackage then sends an encoded DataPackage and parses the framed reply. Each exchange
 * drains stale input, writes the command padded to 64-byte blocks, and reads a header packet that
 * starts with 0x55 0xAA and carries the frame length. All transfer helpers share the connection,
 * interface and endpoint fields, so initData and a successful connectDevice must come before any
 * transfer, and disconnectDevice ends the session.
 */
package com.renletro.integrationterminallibrary.devices;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.renletro.integrationterminallibrary.interfaces.IIDCardTool;
import com.renletro.integrationterminallibrary.utils.protocols.DataPackage;
import com.renletro.util.ByteUtil2;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public class USBDeviceApi implements IIDCardTool{
    private Context context = null;
    private UsbManager usbManager = null;
    private UsbDeviceConnection mUSBConnection = null;
    private PendingIntent usbPermissionIntent;
    private UsbInterface mUsbInterface = null;
    private UsbEndpoint mEndpointRead = null;
    private UsbEndpoint mEndpointWrite = null;
    /**
     * Compared with UsbDevice.getProductId and getVendorId in openDevice; both stay zero until
     * initData is called.
     */
    private int pid;
    private int vid;
    final int WriteTimeOut = 1000;
    /**
     * Read timeout in milliseconds that transmitData passes to readData for both the header and
     * the body reads.
     */
    final int ReadTimeOut = 2000;
    private static final String TAG = "USBDeviceApi";
    /**
     * Shared instance handed out by getInstance; each initData call overwrites its context and
     * ids.
     */
    private static USBDeviceApi instance = new USBDeviceApi();

    public USBDeviceApi(){
    }

    public static USBDeviceApi getInstance() {
        return instance;
    }

    public void initData(Context context, int pid, int vid){
        this.context = context;
        this.pid = pid;
        this.vid = vid;
    }

    /**
     * Takes interface 0, with endpoint 0 for reads and endpoint 1 for writes, then opens the
     * device and claims the interface with force set; returns false only for a null device.
     */
    private boolean setHIDDevice(UsbDevice usbDevice){
        boolean bret = false;
        if (usbDevice == null) {
            Log.e(TAG, "Cannot find the device. Did you forgot to plug it?");
        } else {
            mUsbInterface = usbDevice.getInterface(0);
            mEndpointRead = mUsbInterface.getEndpoint(0);
            mEndpointWrite = mUsbInterface.getEndpoint(1);
            mUSBConnection = usbManager.openDevice(usbDevice);
            mUSBConnection.claimInterface(mUsbInterface, true);
            bret = true;
        }
        return bret;
    }

    /**
     * Returns true only when the first device matching both ids already has permission and was
     * bound. When permission is missing, it requests it with a broadcast PendingIntent and returns
     * false, so the caller has to try again later. Any exception, such as a null context, also
     * gives false.
     */
    private boolean openDevice() {
        boolean bret = false;
        try {
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            UsbDevice usbDevice = null;
            Log.e(TAG, deviceList.size() + " devices");
            while (deviceIterator.hasNext()) {
                usbDevice = deviceIterator.next();
                Log.e(TAG, usbDevice.getProductId() + " - " + usbDevice.getVendorId());
                if (usbDevice.getVendorId() == vid && usbDevice.getProductId() == pid) {
                    if (usbManager.hasPermission(usbDevice)) {
                        bret = setHIDDevice(usbDevice);
                    } else {
                        usbPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("android.hardware.usb.action.USB_DEVICE_ATTACHED"), 0);
                        usbManager.requestPermission(usbDevice, usbPermissionIntent);
                    }
                    break;
                }
            }
        } catch (Exception ex) {
            bret = false;
            ex.printStackTrace();
        }
        return bret;
    }

    /**
     * Returns the reply frame cut to its declared length, or null on a header timeout, a missing
     * 0x55 0xAA marker, a length beyond the 4096-byte buffer, or a short body read.
     */
    private byte[] transmitData(byte[] command) {
        byte[] response = null;
        int recv = 0;

        byte[] recvBuffer = new byte[4096];
        // command is padded with zeros to a multiple of 64 bytes
        byte[] cmdBuffer = new byte[(command.length + 63) / 64 * 64];

        // For example, a 10-byte command is sent as 64 bytes and a 65-byte command as 128.
        System.arraycopy(command, 0, cmdBuffer, 0, command.length);

        // Draining first keeps the header read below from picking up a reply left over from an
        // earlier exchange.
        clearReceivedBuffer();
        Log.d(TAG, "xfrCmd: " + ByteUtil2.toHexString(cmdBuffer, 0, 0, cmdBuffer.length));
        //Send data
        writeData(cmdBuffer);

        //read head data
        recv = readData(recvBuffer, 0, 64, ReadTimeOut);
        if (0 == recv) {
            Log.e(TAG, "xfrId111: timeout");
        } else {
            if (((recvBuffer[0] == (byte) 0x55) && ((recvBuffer[1] & 0xFF) == 0xaa))) {
                // The length is little-endian in bytes 2 and 3, plus 4 header bytes and 1 trailing
                // byte. Bytes 0x10 and 0x01 give 272 + 5 = 277, padded to 320, so after the first
                // 64 bytes the body read asks for 256 more.
                int dataLength = ((recvBuffer[2] & 0xFF) + ((recvBuffer[3] & 0xFF) << 8 & 0xFF00)
                        + 4 + 1);
                int paddedLength = (dataLength + 63) / 64 * 64;
                if (paddedLength > recvBuffer.length) {
                    Log.e(TAG, "xfrCmd: " + "length " + dataLength + " exceeds buffer");
                } else if (recv < paddedLength) {
                    // readData counts only the bytes read in this call, so its result is compared
                    // with the remaining padded length rather than with paddedLength.
                    recv = readData(recvBuffer, recv, paddedLength - 64, ReadTimeOut);
                    if (recv == (paddedLength - 64)) {
                        response = new byte[dataLength];
                        System.arraycopy(recvBuffer, 0, response, 0, dataLength);
                    } else {
                        Log.e(TAG, "xfrId222: " + "timeout");
                    }
                } else {
                    response = new byte[dataLength];
                    System.arraycopy(recvBuffer, 0, response, 0, dataLength);
                }
            } else {
                Log.e(TAG, "xfrCmd: " + "not 55 aa");
            }
        }
        return response;
    }

    @Override
    public boolean connectDevice() {
        return openDevice();
    }

    /**
     * Sends the package only when its status is zero; otherwise it returns null without touching
     * the device. A null transmitData result also gives null, and an IOException from building or
     * parsing the package is logged and gives null.
     */
    @Override
    public DataPackage transDataPackage(DataPackage data){
        try {
            //判断当前数据是否有效
            if (data.status() != 0) {
                Log.i(TAG, "write data statu: " + data.status());
                return null;
            } else {
                byte[] result = transmitData(data.allBytes());
                DataPackage dp = null;
                if (result == null) {
                    Log.i(TAG, "data return null");
                } else {
                    dp = new DataPackage();
                    dp.parse(result);
                    Log.i(TAG, "rec:" + ByteUtil2.toHexString(dp.allBytes(), 1, 0, dp.allBytes().length));
                }
                return dp;
            }
        } catch (IOException e) {
            Log.d(TAG, Log.getStackTraceString(e));
            return null;
        }
    }

    @Override
    public void disconnectDevice() {
        // The close command goes first because it still needs the open connection.
        closeid();
        closeTheDevice();
    }

    /**
     * Sends command 0x91 with status 0 and crc 0x91. Any exception, including one from a null
     * reply, is swallowed and null is returned.
     */
    private byte[] closeid(){
        byte[]bs=null;
        try {
            DataPackage datapackage = (new DataPackage()).cmd((byte) 0x91).status((byte) 0).crc((byte) 0x91);
            bs= transDataPackage(datapackage).allBytes();
        }catch (Exception e){

        }
        return bs;
    }

    private void closeTheDevice() {
        if (mUSBConnection != null) {
            mUSBConnection.releaseInterface(mUsbInterface);
            mUSBConnection.close();
        }
    }


    /**
     * Drains pending input, then sends through bulkWrite. Inputs longer than the write endpoint's
     * maximum packet size go through the loop, which stops on the first failed write or once pos
     * reaches the input length.
     */
    private boolean writeData(byte[] bytes) {
        clearReceivedBuffer();
        boolean bret = false;
        if (bytes.length > mEndpointWrite.getMaxPacketSize()) {
            int pos = 0;
            while (true) {
                int len;
                if (mEndpointWrite.getMaxPacketSize() > (bytes.length - pos)) {
                    len = mEndpointWrite.getMaxPacketSize();
                } else {
                    len = (bytes.length - pos);
                }
                byte[] sendBuff = new byte[len];
                System.arraycopy(bytes, pos, sendBuff, 0, len);
                pos += len;
                bret = bulkWrite(bytes);
                if (bret == false)
                    break;
                if (bytes.length == pos) {
                    bret = true;
                    break;
                }
            }
        } else {
            bret = bulkWrite(bytes);
        }
        return bret;
    }

    /**
     * Appends packets from the read endpoint into buffer from offset and returns the bytes stored
     * by this call. It stops once that count reaches len, when a transfer returns a negative
     * value, or when the next packet would not fit. A zero-byte packet just repeats the read, and
     * the total can pass len by less than one packet.
     */
    private int readData(byte[] buffer, int offset, int len, int timeout) {

        int packetSize = mEndpointRead.getMaxPacketSize();
        byte[] bytes = new byte[packetSize];
        int totallen = 0;
        int r;

        while (true) {
            r = mUSBConnection.bulkTransfer(mEndpointRead, bytes, packetSize, timeout);
            if (r < 0) {
                return totallen;
            }
            if (r > buffer.length - offset - totallen) {
                Log.e(TAG, "readDate: received data exceeds buffer");
                return totallen;
            }
            System.arraycopy(bytes, 0, buffer, offset + totallen, r);
            totallen += r;
            if (totallen >= len) {
                return totallen;
            }
        }
    }

    /**
     * Keeps reading with a 10 ms timeout and discards everything until a transfer returns a
     * negative value; the connection and read endpoint must already be set.
     */
    private void clearReceivedBuffer() {
        int packetSize = mEndpointRead.getMaxPacketSize();
        byte[] bytes = new byte[packetSize];
        int r;
        while (true) {
            r = mUSBConnection.bulkTransfer(mEndpointRead, bytes, packetSize, 10);
            if (r < 0)
                return;
        }
    }

    /**
     * Tries a write up to 100 times, each with no timeout, until a transfer reports a positive
     * count. It returns false only when a NullPointerException shows that no connection or
     * endpoint is set.
     */
    private boolean bulkWrite(byte[] bytes) {
        try {
            int i = 0;
            for (; i < 100; i++) {
                int r = mUSBConnection.bulkTransfer(mEndpointWrite, bytes, bytes.length, 0);
                if (r > 0)
                    break;
                Log.e(TAG, "Error happened while writing data. No ACK,loop times: " + i + "rc: " + r);
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "Error happend while writing. Could not connect to the device or interface is busy?");
            Log.e(TAG, Log.getStackTraceString(e));
            return false;
        }
        return true;
    }

}
