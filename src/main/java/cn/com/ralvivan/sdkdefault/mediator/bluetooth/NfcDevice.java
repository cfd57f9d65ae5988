/*
 * Drives an ID-card read through a USB reader and a remote server, from its own background
 * HandlerThread. readIdCard and prepareSession reset the per-read fields and call reconnect, which
 * reopens the reader and starts a KeyExchangeThread. That thread installs a ResponseHandler bound
 * to this device as the connection callback. Outcomes are posted to the static messageHandler,
 * where NfcMessageHandler retries, fills cardInfo and forwards events to the client's handler.
 * readIdCard then blocks in waitForCardJson, polling readFinished and stateCode. Those fields are
 * written on the looper thread while it polls, so it must not be called on this object's own
 * looper.
 */
package cn.com.ralvivan.sdkdefault.mediator.bluetooth;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.com.ralvivan.mediator.OTGCardReader$READER_STATUS;
import cn.com.ralvivan.model.IdentityCardZ;
import cn.com.shptbm.idcr.DecodeWlt;

import cn.com.ralvivan.sdkdefault.callback.DataCallback;
import cn.com.ralvivan.sdkdefault.connection.ByteUtils;
import cn.com.ralvivan.sdkdefault.connection.DeviceConnection;
import cn.com.ralvivan.sdkdefault.helper.FrameCodec;
import cn.com.ralvivan.helper.ConsantHelper;

import com.ralvivan.encryptjni.AESUtils;
import com.ralvivan.encryptjni.RSAUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * USB设备管理器
 */
public final class NfcDevice extends HandlerThread {

    /**
     * Static, so it is shared by every NfcDevice and replaced by whichever looper was prepared
     * last; it stays null until onLooperPrepared runs on the new thread.
     */
    static Handler messageHandler;

    private String jsonResult;

    /**
     * Static retry budget shared by all failure kinds. readIdCard and prepareSession set it to 3,
     * and each failure in NfcMessageHandler decrements it and reconnects while it is still >= 0,
     * so a first attempt is followed by at most three reconnects.
     */
    static int retryCount = 3;

    /**
     * Last handshake frame built by KeyExchangeThread.
     */
    byte[] handshakePacket;

    byte[] readInfoRequest;

    /**
     * Encrypted card request built by buildCardRequest.
     */
    byte[] cmdPacket;

    /**
     * AES key used both to encrypt requests in buildCardRequest and to decrypt frames in
     * decodePacket.
     */
    byte[] aesKey = new byte[32];

    /**
     * buildCardRequest treats the last byte as a flag: a request is built only when that byte is
     * nonzero, and the byte is left out of the sent body.
     */
    byte[] cardData;

    byte[] cardUid = new byte[9];

    byte[] sessionIv = new byte[16];

    UsbCardReader usbReader = null;

    DeviceConnection tcpClient = null;

    RSAUtils rsaUtils = null;

    AESUtils aesUtils = null;

    Context context;

    Handler clientHandler;

    String host;

    int port;

    /**
     * String taken from a write-card response found by decodePacket in a two-frame packet.
     */
    String decodedText = "";

    /**
     * Set by NfcMessageHandler when a failure leads to a reconnect; while it is true,
     * KeyExchangeThread does not post READ_CARD_START.
     */
    boolean retrying = false;

    boolean filesRead = false;

    boolean reading = false;

    IdentityCardZ cardInfo = new IdentityCardZ();

    boolean readFinished = false;

    /**
     * Polled by waitForCardJson. It is -2 while a read is pending and 0 once the photo message
     * arrives. It becomes -1, 2 or 1 when retries run out after a connection failure, code 10002
     * or code 10003, and 5 when photo decoding throws. It is volatile because the looper thread
     * writes it while the caller's thread polls it.
     */
    volatile int stateCode = 0;

    /**
     * Progress counter; advanceProgress reports twice this value as READ_CARD_PROGRESS, and
     * failures reset it to 1.
     */
    volatile int orderTimes = 0;

    String simSerial = "";

    String imei = "";

    String customId = "";

    /**
     * Created once per device; KeyExchangeThread installs it as the connection callback on each
     * new connection.
     */
    DataCallback callback = new ResponseHandler(this);

    /**
     * Starts the thread at once; messageHandler is assigned later on that thread, when its looper
     * is ready.
     */
    public NfcDevice(final Handler handler, Context context) {
        super("NFCDevice Handler", Process.THREAD_PRIORITY_BACKGROUND);
        this.clientHandler = handler;
        this.context = context;
        this.start();
    }

    @Override
    protected final void onLooperPrepared() {
        super.onLooperPrepared();
        // Bound to this thread's looper, so all handleMessage work, including its one-second
        // sleeps and reconnects, runs on this background thread.
        messageHandler = new NfcMessageHandler(this, this.getLooper());

    }

    /**
     * 递增orderTimes 并发送进度消息
     */
    synchronized void advanceProgress(boolean setZero) {

        // Starting from 1, successive calls give 3, 5, … 49, reported as 6 … 98. The next call
        // gives 51, whose doubled value 102 exceeds 100, so the counter resets to 48 and 96 is
        // reported.
        orderTimes += 2;

        final Message msg = new Message();

        msg.what = ConsantHelper.READ_CARD_PROGRESS;
        if ((orderTimes << 1) > 100) {
            orderTimes = 48;
            SenterLog.log("SENTER.DEVICE_LOG", String.format(">100 order_times= %d", orderTimes));
        }
        // With setZero, a doubled value of exactly 100 (orderTimes 50) also drops back to 48, so
        // 96 is reported instead of 100.
        if (setZero && (orderTimes << 1) >= 100) {
            orderTimes = 48;
        }
        msg.obj = (orderTimes << 1);

        SenterLog.log("SENTER.DEVICE_LOG", String.format(" order_times= %d", orderTimes));

        messageHandler.sendMessage(msg);
    }

    /**
     * 将WLT照片数据解码为位图并发送；失败时发送空白照片
     */
    static void decodePhoto(NfcDevice device, byte[] wltData) {
        // Only payloads of at least 1024 bytes are decoded. For shorter or null data nothing is
        // posted, readFinished stays false, and waitForCardJson ends only on a failure code or its
        // timeout.
        if (wltData != null && wltData.length >= 1024) {
            // The WLT bytes go to a fixed-name file in the app's private files directory, and
            // DecodeWlt writes the BMP beside it; both files are deleted after decoding.
            File wltFile = device.context.getFileStreamPath("image.wlt");
            File bmpFile = device.context.getFileStreamPath("image.bmp");
            String wltPath = wltFile.getAbsolutePath();
            String bmpPath = bmpFile.getAbsolutePath();
            FileOutputStream stream = null;
            DecodeWlt decoder = new DecodeWlt();
            try {
                stream = new FileOutputStream(wltPath);
                stream.write(wltData);
                stream.close();
                int result = decoder.Wlt2Bmp(wltPath, bmpPath);
                System.out.println("result=" + result);
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.i("result", "" + result);
                // Only a positive decoder result posts the photo; otherwise nothing is posted, but
                // the temporary files are still removed.
                if (result > 0) {
                    Message message = new Message();
                    message.what = ConsantHelper.READ_PHOTO_SUCESS;
                    message.obj = FrameCodec.bitmapToBytes(BitmapFactory.decodeFile(bmpPath));
                    messageHandler.sendMessage(message);
                }
                File tempWlt = new File(wltPath);
                if (tempWlt.isFile() && tempWlt.exists()) {
                    if (tempWlt.delete()) {
                        SenterLog.log("SENTER.DEVICE_LOG", "删除成功");
                    } else {
                        SenterLog.log("SENTER.DEVICE_LOG", "删除失败");
                    }
                }
                File tempBmp = new File(bmpPath);
                if (tempBmp.isFile() && tempBmp.exists()) {
                    if (tempBmp.delete()) {
                        SenterLog.log("SENTER.DEVICE_LOG", "删除成功photo");
                    } else {
                        SenterLog.log("SENTER.DEVICE_LOG", "删除失败");
                    }
                }
            } catch (Exception e) {
                // On any exception a zero-filled 1024-byte photo is posted as READ_PHOTO_SUCESS.
                // The handler then sets readFinished and resets stateCode to 0, so waitForCardJson
                // returns the card JSON with a blank avatar.
                device.stateCode = 5;
                byte[] blankPhoto = new byte[1024];
                Arrays.fill(blankPhoto, (byte) 0);
                Message message = new Message();
                message.what = ConsantHelper.READ_PHOTO_SUCESS;
                message.obj = blankPhoto;
                if (messageHandler != null) {
                    messageHandler.sendMessage(message);
                }
            } finally {
                // Closes the stream again for the case where write threw before the earlier close.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * 组装加密的读卡请求包，结果存入cmdPacket
     */
    static boolean buildCardRequest(NfcDevice device) {
        // Returns false and leaves cmdPacket untouched when simSerial is null or empty, or when
        // cardData's last byte is 0. Otherwise it stores the encrypted frame in cmdPacket and
        // returns true.
        boolean built = false;
        if (device.simSerial == null || device.simSerial.length() <= 0) {
            built = false;
        } else {
            byte[] readerId = device.usbReader.getSerialNumber().getBytes();
            byte[] readerIdLength = ByteUtils.shortToBytes(readerId.length);
            byte[] uidLength = ByteUtils.shortToBytes(device.cardUid.length);
            if (device.cardData == null || device.cardData[device.cardData.length - 1] != 0) {
                byte[] simBytes = device.simSerial.getBytes();
                // The plaintext is these six header bytes, then these fields, each prefixed with a
                // shortToBytes length: SIM serial, IMEI, reader serial, card UID, card body,
                // custom ID. The two trailer bytes come last.
                byte[] header = {-69, -69, -69, -106, 105, -69};
                // A null IMEI is replaced by a fixed string so the getBytes call below has a
                // value.
                if (device.imei == null) {
                    device.imei = "860000000000000";
                }
                byte[] imeiBytes = device.imei.getBytes();
                byte[] simField = ByteUtils.concat(ByteUtils.shortToBytes(simBytes.length), simBytes);
                byte[] imeiField = ByteUtils.concat(ByteUtils.shortToBytes(imeiBytes.length), imeiBytes);
                // Drops the flag byte: a 10-byte cardData yields a 9-byte body with a length
                // prefix of 9.
                byte[] cardBody = Arrays.copyOfRange(device.cardData, 0, device.cardData.length - 1);
                byte[] cardBodyLength = ByteUtils.shortToBytes(cardBody.length);
                byte[] trailer = {55, 1};
                byte[] readerIdField = ByteUtils.concat(readerIdLength, readerId);
                byte[] uidField = ByteUtils.concat(uidLength, device.cardUid);
                byte[] cardField = ByteUtils.concat(cardBodyLength, cardBody);
                // Ten fixed bytes are sent as the custom field while customId is empty.
                byte[] customBytes = {-69, -69, -69, -69, -69, -69, -69, -69, -69, -69};
                if (device.customId.length() > 0) {
                    customBytes = device.customId.getBytes();
                }
                byte[] customField = ByteUtils.concat(ByteUtils.shortToBytes(customBytes.length), customBytes);
                byte[] plain = ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(header,
                        simField), imeiField), readerIdField), uidField), cardField), customField), trailer);
                byte[] encrypted = device.aesUtils.encrypt(device.aesKey, plain, plain.length);
                byte[] lengthBytes = ByteUtils.intToBytes(encrypted.length);
                // Same framing as the handshake, but byte 2 is 2; the encrypted length is copied
                // in from offset 4 and the ciphertext starts at offset 8.
                device.cmdPacket = new byte[encrypted.length + 8];
                device.cmdPacket[0] = 2;
                device.cmdPacket[1] = 0;
                device.cmdPacket[2] = 2;
                device.cmdPacket[3] = 32;
                System.arraycopy(lengthBytes, 0, device.cmdPacket, 4, lengthBytes.length);
                System.arraycopy(encrypted, 0, device.cmdPacket, 8, encrypted.length);
                built = true;
            }
        }
        return built;
    }

    /**
     * reopen the USB reader and connect to the server
     */
    final void reconnect() {
        // usbReader must already come from openUsbDevice; releaseReader sets it to null. The
        // connection is made on a new thread, so this returns before the handshake finishes.
        usbReader.open();
        startConnectThread();
    }

    /**
     * 关闭socket
     */
    final synchronized void closeSocket() {
        try {
            SenterLog.log("SENTER.STAGE_LOG", "关闭sockt");
            if (tcpClient != null) {
                tcpClient.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Cleared even when close throws, so the next KeyExchangeThread always installs a fresh
        // connection.
        tcpClient = null;
    }

    /**
     * 建立服务器连接
     */
    private synchronized void startConnectThread() {
        (new KeyExchangeThread(this)).start();
    }

    /**
     * 关闭并释放读卡器
     */
    static void releaseReader(NfcDevice device) {
        try {
            device.usbReader.close();
            device.usbReader.release();
        } catch (Exception e) {
            SenterLog.log("SENTER.STAGE_LOG", "关闭网络资源失效");
        }
        // After this, reconnect cannot be used until openUsbDevice creates a new reader.
        device.usbReader = null;
    }

    /**
     * 设置远程服务器端口
     */
    public final void setPort(int value) {
        port = value;
    }

    /**
     * 设置服务器地址
     */
    public final void setHost(String value) {
        host = value;
    }

    /**
     * No-op; NfcMessageHandler calls it with READ_START and READ_FAILED.
     */
    public final void onStatusChanged(OTGCardReader$READER_STATUS status) {

    }

    /**
     * 打开USB设备
     */
    public final synchronized boolean openUsbDevice() {
        // Uses the first attached device that matches either of two vendor/product ID pairs. It
        // returns true only when usbReader is created. When permission is missing it requests it
        // and returns false, so the caller must call again after the user grants access.
        boolean result = false;
        UsbDevice usbDevice = null;
        UsbManager usbManager = (UsbManager) context.getSystemService("usb");
        if (usbManager != null) {
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            if (deviceList != null) {
                for (UsbDevice candidate : deviceList.values()) {
                    if (((candidate.getVendorId() == 2414) && (candidate.getProductId() == 1539))
                            || ((candidate.getVendorId() == 4292) && (candidate.getProductId() == 35355))) {
                        usbDevice = candidate;
                        break;
                    }
                }

                if (usbDevice == null) {
                    return result;
                } else if (!usbManager.hasPermission(usbDevice)) {
                    // The permission result is delivered as a broadcast carrying an
                    // ACTION_USB_DEVICE_ATTACHED intent.
                    usbManager.requestPermission(usbDevice,
                            PendingIntent.getBroadcast(context, 0, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED), 0));
                    return result;
                } else {
                    if (usbManager.hasPermission(usbDevice)) {
                        usbReader = new UsbCardReader(usbManager, usbDevice);
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Frames have an 8-byte header with the payload length in bytes 4–7, read back with
     * ByteUtils.bytesToInt. Null is returned for input shorter than 8 bytes or a length outside 0
     * to packet.length − 8.
     */
    public final byte[] decodePacket(byte[] packet) {
        byte[] cipherText = null;
        if (packet == null || packet.length < 8) {
            return null;
        }
        byte[] lengthBytes = new byte[4];
        lengthBytes[0] = packet[4];
        lengthBytes[1] = packet[5];
        lengthBytes[2] = packet[6];
        lengthBytes[3] = packet[7];
        byte[] header = new byte[8];
        System.arraycopy(packet, 0, header, 0, 8);
        int realDataSize = ByteUtils.bytesToInt(lengthBytes);
        byte[] plainBytes = null;
        if (realDataSize < 0 || realDataSize > packet.length - 8) {
            return null;
        }

        // Exactly one frame: the payload is decrypted, the header's length is rewritten to the
        // plaintext length, and header plus plaintext is returned.
        if (8 + realDataSize == packet.length) {
            cipherText = new byte[realDataSize];
            System.arraycopy(packet, 8, cipherText, 0, realDataSize);
            plainBytes = aesUtils.decrypt(aesKey, cipherText, cipherText.length);
            byte[] newLength = ByteUtils.intToBytes(plainBytes.length);
            System.arraycopy(newLength, 0, header, 4, newLength.length);
            plainBytes = ByteUtils.concat(header, plainBytes);
        } else if (8 + realDataSize < packet.length) {
            byte[] packet1 = Arrays.copyOfRange(packet, 0, 8 + realDataSize);
            byte[] packet2 = Arrays.copyOfRange(packet, 8 + realDataSize, packet.length);
            byte[] plain1 = FrameCodec.decryptFrame(packet1, aesUtils, aesKey);
            byte[] plain2 = FrameCodec.decryptFrame(packet2, aesUtils, aesKey);
            if (FrameCodec.isWriteCardResponse(plain1)) {
                decodedText = FrameCodec.extractString(plain1);
            }
            if (FrameCodec.isWriteCardResponse(plain2)) {
                decodedText = FrameCodec.extractString(plain2);
            }
            // If the first frame is a write-card response the second frame is returned; otherwise
            // the first is returned.
            if (FrameCodec.isWriteCardResponse(plain1)) {
                plainBytes = plain2;
            } else {
                plainBytes = plain1;
            }
        }

        return plainBytes;
    }

    /**
     * read id card
     */
    public final String readIdCard() {
        // Blocking read. On success it returns the card JSON. It returns "1", "2" or "-1" when
        // retries run out, "3" after about 30 s and "4" on a JSON error. host, port and an opened
        // reader must already be set.
        readFinished = false;
        // -2 marks a pending read and is not one of the codes that make waitForCardJson return
        // early.
        stateCode = -2;
        if (rsaUtils == null)
            rsaUtils = new RSAUtils();
        if (aesUtils == null)
            aesUtils = new AESUtils();
        orderTimes = 1;
        retryCount = 3;
        retrying = false;
        filesRead = false;
        reading = false;
        simSerial = ((TelephonyManager) context.getSystemService("phone")).getSimSerialNumber();
        // Requests use this fixed serial, so buildCardRequest's empty-serial check passes whether
        // or not the SIM call returned a value.
        simSerial = "89860000000000000000";
        imei = ((TelephonyManager) context.getSystemService("phone")).getDeviceId();
        reconnect();
        return waitForCardJson();
    }

    /**
     * set custom id for server
     */
    public final void setCustomId(String value) {
        customId = value;
    }

    /**
     * 准备会话
     */
    public final void prepareSession() {
        // Same reset and reconnect as readIdCard without blocking; results are collected later
        // through waitForCardJson. readFinished and stateCode keep their values from any previous
        // read, and waitForCardJson reads both.
        if (rsaUtils == null)
            rsaUtils = new RSAUtils();
        if (aesUtils == null)
            aesUtils = new AESUtils();
        orderTimes = 1;
        retryCount = 3;
        retrying = false;
        filesRead = false;
        reading = false;
        simSerial = ((TelephonyManager) context.getSystemService("phone")).getSimSerialNumber();
        simSerial = "89860000000000000000";
        imei = ((TelephonyManager) context.getSystemService("phone")).getDeviceId();
        reconnect();
    }

    public final int getPort() {
        return port;
    }

    public final String getHost() {
        return host;
    }

    /**
     * 获取内部文件目录
     */
    public final String getFilesDirPath() {
        return context.getApplicationContext().getFilesDir().getAbsolutePath();
    }

    /**
     * 通过轮询方式获取读卡结果JSON
     */
    public final String waitForCardJson() {
        // Polls every 250 ms. A stateCode of 1, 2 or -1 returns that code at once, and after 120
        // polls "3" is returned.
        int tried = 0;
        String result = null;
        while (!readFinished) {
            SystemClock.sleep(250);
            SenterLog.log("SENTER.STAGE_LOG", " iStateRet: " + stateCode);
            if (stateCode == 1 ||
                    stateCode == 2 || stateCode == -1) {
                return String.format("%d", stateCode);
            }
            tried++;
            if (tried > 120) { // 约等待30秒
                return String.format("%d", 3);
            }
        }

        SenterLog.log("SENTER.STAGE_LOG", " iStateRet: " + stateCode);
        // After completion a nonzero stateCode is returned as text; otherwise cardInfo is turned
        // into JSON.
        if (stateCode != 0) {
            result = String.format("%d", stateCode);
        } else {
            final JSONObject jsonCard = new JSONObject();
            try {
                jsonCard.put("address", cardInfo.address);
                final JSONArray avatar = new JSONArray();
                // Photo bytes are stored as signed numbers from -128 to 127, one per array
                // element; a null avatar gives an empty array.
                if (cardInfo.avatar != null) for (final byte b : cardInfo.avatar) {
                    avatar.put(b);
                }
                jsonCard.put("avatar", avatar);
                jsonCard.put("birth", cardInfo.birth);
                jsonCard.put("cardNo", cardInfo.cardNo);
                jsonCard.put("dn", cardInfo.dn);
                jsonCard.put("ethnicity", cardInfo.ethnicity);
                jsonCard.put("name", cardInfo.name);
                jsonCard.put("period", cardInfo.period);
                jsonCard.put("SAMID", cardInfo.SAMID);
                jsonCard.put("sex", cardInfo.sex);
                jsonCard.put("authority", cardInfo.authority);
                jsonResult = jsonCard.toString();
                if (jsonResult != null && jsonResult.length() >= 2) {
                    if (clientHandler != null) clientHandler.sendEmptyMessage(ConsantHelper.READ_CARD_SUCCESS);
                } else {
                    if (clientHandler != null) clientHandler.sendEmptyMessage(ConsantHelper.READ_CARD_FAILED);
                }
                result = jsonResult;
            } catch (final JSONException e) {
                SenterLog.log("test", e.toString());
                SenterLog.log("SENTER.STAGE_LOG", jsonResult);
                result = "4";
            }
        }
        return result;
    }

}
