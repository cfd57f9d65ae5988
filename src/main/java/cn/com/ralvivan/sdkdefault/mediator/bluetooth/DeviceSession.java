/*
 * Runs one NFC identity-card read by relaying between the card and a remote server.
 * readCardWithIntent resets the per-read state, starts a connection thread, and then blocks in
 * waitForResult, which polls fields that other threads set. After the session key arrives, onData
 * decrypts each server frame, dispatches on its header bytes, passes command payloads to the card
 * through cachedCard.transceive, and sends the encrypted replies back. Progress, errors, the
 * parsed card and the photo are all posted to the static messageHandler, which exists only after
 * this thread's looper is prepared. The caller, the connect thread and this handler thread share
 * the session fields, and the counters among them are volatile.
 */
package cn.com.ralvivan.sdkdefault.mediator.bluetooth;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import cn.com.ralvivan.mediator.NFCardReader;
import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.model.IdentityCardZ;
import cn.com.shptbm.idcr.DecodeWlt;

import cn.com.ralvivan.sdkdefault.callback.DataCallback;
import cn.com.ralvivan.sdkdefault.connection.ByteUtils;
import cn.com.ralvivan.sdkdefault.connection.DeviceConnection;
import cn.com.ralvivan.sdkdefault.helper.FrameCodec;
import cn.com.ralvivan.sdkdefault.helper.LogUncaughtHandler;
import cn.com.ralvivan.helper.ConsantHelper;

import com.ralvivan.encryptjni.AESUtils;
import com.ralvivan.encryptjni.RSAUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A HandlerThread, so each session owns a background looper for its event handler. It also
 * implements DataCallback, which is how server frames reach onData.
 */
public final class DeviceSession extends HandlerThread implements DataCallback {

    /**
     * Replaced by the body of the key-response frame before any AES step in onData uses it. Every
     * later encrypt and decrypt in the session uses that replacement.
     */
    private byte[] aesKey = new byte[32];
    /**
     * Filled with the first 16 bytes of the card's activate reply. It is written as spaced hex
     * into the DN field of the parsed card.
     */
    private byte[] dn = new byte[16];
    DeviceConnection connection = null;
    String host;
    int port;
    byte[] handshakePacket;
    Handler callbackHandler;
    /**
     * Wraps the card for the current read. readCardWithIntent resets it and binds it to each new
     * intent. onData sends card commands through it and checks isConnected before dispatching.
     */
    CardReader cachedCard;
    private Context context;
    static int retryCount = 3;
    private Intent intent;
    RSAUtils rsaUtils = null;
    private AESUtils aesUtils = null;
    private String simSerial = "";
    private String deviceId = "";
    private String samId = "";
    boolean busy = false;
    /**
     * Becomes true once CardFileReadTask has read the card files in the 0x82 branch. This keeps
     * the files from being read twice in one read. It is cleared when a read starts and after card
     * data is parsed.
     */
    private boolean isFileRead = false;
    /**
     * Becomes true once the read-info request has been sent. After that, a later 0x82 reply no
     * longer sends file 0 again.
     */
    boolean infoRequested = false;
    /**
     * Cleared at the start of every read. waitForResult loops until it turns true, so without it
     * the loop ends only through stateCode or the timeout.
     */
    boolean success = false;
    int status;
    String lastResult;
    /**
     * Set to -2 when a read starts, which is not an early-exit code. waitForResult returns at once
     * on 1, 2 or -1. onData sets 5 when the photo cannot be produced.
     */
    volatile int stateCode = 0;
    byte[] img;
    IdentityCardZ cardInfo = new IdentityCardZ();
    private String cardJSON = "";
    private byte[] simData;
    private byte[] readInfoRequest;
    /**
     * Progress counter. advanceProgress adds 2 per call and reports twice the value as a
     * percentage.
     */
    volatile int orderTimes = 0;
    private String customSim = "";

    /**
     * Synchronized, so increments from concurrent callers are not lost. The reported value is
     * orderTimes doubled and never exceeds 100. With setZero it stays at or below 98, so the bar
     * does not finish before the card is parsed. Example: starting at 1, the calls report 6, 10,
     * 14 and so on, up to 98 at orderTimes 49. The next call makes 51, which doubles to 102, so
     * orderTimes drops back to 48 and 96 is reported.
     */
    private synchronized void advanceProgress(boolean setZero) {
        orderTimes = orderTimes + 2;
        Message statusMsg = new Message();
        statusMsg.what = ConsantHelper.READ_CARD_PROGRESS;
        if (orderTimes << 1 > 100) {
            orderTimes = 0x30;
            SenterLog.log("SENTER.DEVICE_LOG", String.format(">100 order_times= %d", orderTimes));
        }
        // Example: orderTimes 48 plus 2 is 50, which doubles to exactly 100. With setZero it is
        // pulled back to 48, and 96 is reported.
        if (setZero && orderTimes << 1 >= 100) {
            orderTimes = 0x30;
        }
        statusMsg.obj = orderTimes << 1;
        SenterLog.log("SENTER.DEVICE_LOG", String.format(" order_times= %d", orderTimes));

        // Requires messageHandler to exist, which means onLooperPrepared has already run on this
        // thread.
        messageHandler.sendMessage(statusMsg);
    }

    /**
     * Static, so one handler serves every instance. Each session's onLooperPrepared replaces it,
     * and the most recently prepared session's handler receives all posts.
     */
    static Handler messageHandler;

    /**
     * Starts the thread at once, so onLooperPrepared and the creation of messageHandler happen
     * asynchronously on the new thread. The caller must let that finish before posting anything.
     */
    public DeviceSession(Handler sessionHandler, Context context) {
        super("NFCDevice Handler", Process.THREAD_PRIORITY_BACKGROUND);
        this.callbackHandler = sessionHandler;
        this.context = context;
        this.start();
        this.cachedCard = new CardReader();
    }

    static void resetOrderTimes(DeviceSession session, int times) {
        session.orderTimes = 1;
    }

    static void clearInfoRequested(DeviceSession session, boolean flag) {
        session.infoRequested = false;
    }

    static void setConnectState(DeviceSession session, boolean connected) {
    }

    /**
     * Returns true for any of the three NFC discovery actions. A null action compares unequal to
     * all three and gives false.
     */
    public static boolean isNfcDiscoveryIntent(Intent intent) {
        String action = intent.getAction();
        return NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action);
    }

    /**
     * Always returns true, so the result says nothing about whether the server connection
     * succeeds.
     */
    final synchronized boolean beginConnect() {
        startConnectThread();
        return true;
    }

    /**
     * An IOException from close is only printed. The field is cleared either way, so a new
     * connection can replace it.
     */
    final void closeConnection() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.connection = null;
    }

    /**
     * Each call creates a new ServerConnectThread bound to this session. Uncaught exceptions in
     * that thread go to LogUncaughtHandler.
     */
    private synchronized void startConnectThread() {
        ServerConnectThread connectThread = new ServerConnectThread(this);
        connectThread.setName("mconnectThread");
        connectThread.setUncaughtExceptionHandler(new LogUncaughtHandler());
        connectThread.start();
    }

    /**
     * 读卡
     */
    public final String readCardWithIntent(Intent intent) {
        // Blocks the caller in waitForResult for up to about 30 seconds, so it should run off the
        // main thread. Every flag and counter is reset here so that a previous read's state does
        // not steer the new frame exchange.
        success = false;
        this.stateCode = -2;
        // The crypto helpers are created once, on the first read, and reused afterward.
        if (this.rsaUtils == null) {
            this.rsaUtils = new RSAUtils();
        }
        if (this.aesUtils == null) {
            this.aesUtils = new AESUtils();
        }
        SenterLog.log("SENTER.STAGE_LOG", "readCardWithIntent");
        // A connection left over from an earlier read is closed before the new connect thread
        // starts.
        if (this.connection != null) {
            this.closeConnection();
        }
        orderTimes = 1;
        busy = false;
        isFileRead = false;
        infoRequested = false;
        this.intent = intent;
        // The card wrapper is reset before it is bound to the new intent, so nothing from the
        // previous card is carried over.
        this.cachedCard.reset();
        this.cachedCard.setIntent(this.intent);
        this.simSerial = ((TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE))
                .getSimSerialNumber();
        this.simSerial = "89860000000000000000";
        // May be null. onData substitutes a default when it builds the identity frame.
        this.deviceId = ((TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        // The connection starts first. Progress 0 is then posted, and the caller waits for the
        // outcome.
        startConnectThread();
        Message msg = new Message();
        msg.what = ConsantHelper.READ_CARD_PROGRESS;
        msg.obj = 0;
        messageHandler.sendMessage(msg);
        return waitForResult();

    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final void setStatus(NFCardReader.READER_STATUS status) {

    }

    public final void setLastResult(String result) {
        this.lastResult = result;
    }

    @Override
    public final void onData(byte[] data) {
        // Every incoming frame moves progress one step. setZero keeps it below 100 until the card
        // is parsed.
        advanceProgress(true);
        // This short marker is checked before any header bytes are read, so it cannot be misread
        // as a frame.
        if (data.length == 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xff && (data[2] & 0xff) == 0xff) {
            SenterLog.log("SENTER.DEVICE_LOG", "ff ff ff ");
            messageHandler.sendEmptyMessage(10002);
            return;
        } else {
            SenterLog.log("SENTER.DEVICE_LOG", "接收-未解密:" + ByteUtils.toHex(data));
            if(FrameCodec.isSuccessHeader(data)){
                // The photo bytes start at offset 6, right after the header that FrameCodec
                // matched.
                byte[] photo = Arrays.copyOfRange(data, 6, data.length);
                Message message = new Message();
                message.what = ConsantHelper.READ_PHOTO_SUCESS;
                message.obj = photo;
                messageHandler.sendMessage(message);
                return;
            }
        }

        byte[] decrypted = null;
        // The key response is the only frame decrypted with RSA. A null result means no session
        // key, so the read is ended with 10003.
        if (data[2] == 1 && data[3] == 0x20) {  //密钥响应
            decrypted = FrameCodec.decryptRsaFrame(data, rsaUtils);
            if(decrypted == null)
            {
                messageHandler.sendEmptyMessage(10003);
                return;
            }
            this.aesKey = FrameCodec.bodyOf(decrypted);
            SenterLog.log("SENTER.DEVICE_LOG", "密钥: ***");
            boolean simFlag = false;
            if (simSerial != null || simSerial.length() > 0) {
                // The plaintext is built in this order: the fixed marker, a length-prefixed SIM
                // serial, a length-prefixed device id, a length-prefixed custom field, and the
                // two-byte trailer. It is then AES-encrypted with the key just received.
                byte[] simExtraID = new byte[]{(byte) 0xBB, (byte) 0xBB, (byte) 0xBB, (byte) 0x96, (byte) 0x69};
                byte[] simByte = simSerial.getBytes();
                if (deviceId == null) {
                    deviceId = "860000000000000";
                }
                byte[] deviceIdByte = deviceId.getBytes();
                byte[] simLength = ByteUtils.shortToBytes(simByte.length);
                byte[] deviceIdLength = ByteUtils.shortToBytes(deviceIdByte.length);
                byte[] simInfo = ByteUtils.concat(simLength, simByte);
                byte[] deviceidInfo = ByteUtils.concat(deviceIdLength, deviceIdByte);
                byte[] head = ByteUtils.concat(simExtraID, simInfo);
                byte[] simInfoA = ByteUtils.concat(head, deviceidInfo);
                byte[] customsim = new byte[]{(byte) 0xBB, (byte) 0xBB, (byte) 0xBB, (byte) 0xBB, (byte) 0xBB, (byte) 0xBB, (byte) 0xBB, (byte) 0xBB, (byte) 0xBB, (byte) 0xBB};
                // A non-empty customSim replaces the default 10-byte filler. Its bytes come from
                // the platform default charset.
                if (this.customSim.length() > 0) {
                    customsim = this.customSim.getBytes();
                }
                byte[] customsimLength = ByteUtils.shortToBytes(customsim.length);
                byte[] customsimInfo = ByteUtils.concat(customsimLength, customsim);
                byte[] customsimInfoA = ByteUtils.concat(simInfoA, customsimInfo);
                byte[] trailer = new byte[]{(byte) 0x37, (byte) 0x01};
                byte[] sendSimInfo = ByteUtils.concat(customsimInfoA, trailer);
                SenterLog.log("sim send ", ByteUtils.toHex(sendSimInfo));
                byte[] encrypted = aesUtils.encrypt(this.aesKey, sendSimInfo, sendSimInfo.length);
                byte[] encryptedLength = ByteUtils.intToBytes(encrypted.length);
                // Frame layout: four header bytes, the encrypted length at offset 4, and the
                // ciphertext from offset 8. Example: 64 encrypted bytes give a 72-byte frame.
                simData = new byte[encrypted.length + 8];
                simData[0] = 2;
                simData[1] = 0;
                simData[2] = 2;
                simData[3] = 0x20;
                System.arraycopy(encryptedLength, 0, simData, 4, encryptedLength.length);
                System.arraycopy(encrypted, 0, simData, 8, encrypted.length);
                simFlag = true;
            }
            if(simFlag == false)
            {
                messageHandler.sendEmptyMessage(10002);
                return;
            }else{
                // A true return from send is treated as failure. When there is no connection,
                // nothing is sent and no error is posted.
                boolean sendFailed = false;
                if (this.connection != null) {
                    sendFailed = connection.send(simData);
                }
                if(sendFailed == true) {
                    messageHandler.sendEmptyMessage(10002);
                }

                return;
            }
        } else {
            // For every other frame, bytes 4 to 7 hold the length of the encrypted body that
            // follows the 8-byte header.
            int bodyLength = ByteUtils.bytesToInt(new byte[]{data[4], data[5], data[6], data[7]});//长度
            byte[] head = new byte[8];//头
            System.arraycopy(data, 0, head, 0, 8);
            // When the frame is exactly one message, the body is decrypted and the header's length
            // field is rewritten to the plaintext length. Later offsets and length reads then
            // match the decrypted bytes.
            if (bodyLength + 8 == data.length) {
                byte[] body = new byte[bodyLength];
                System.arraycopy(data, 8, body, 0, bodyLength);

                byte[] decryptedBody = aesUtils.decrypt(this.aesKey, body, body.length);

                byte[] decryptedLength = ByteUtils.intToBytes(decryptedBody.length);
                System.arraycopy(decryptedLength, 0, head, 4, decryptedLength.length);
                decrypted = ByteUtils.concat(head, decryptedBody);
            } else if (bodyLength >= 0 && bodyLength < data.length - 8) {//粘包
                byte[] firstFrame = Arrays.copyOfRange(data, 0, bodyLength + 8);
                byte[] secondFrame = Arrays.copyOfRange(data, bodyLength + 8, data.length);
                decrypted = FrameCodec.decryptFrame(firstFrame, aesUtils, aesKey);
                byte[] secondDecrypted = FrameCodec.decryptFrame(secondFrame, aesUtils, aesKey);
                if(FrameCodec.isWriteCardResponse(decrypted)) {   //sam response
                    samId = FrameCodec.extractString(decrypted);
                }
                if(FrameCodec.isWriteCardResponse(secondDecrypted)) {   //sam response
                    samId = FrameCodec.extractString(secondDecrypted);
                }
                if(FrameCodec.isWriteCardResponse(decrypted)){
                    decrypted = secondDecrypted;
                }
            }

            // This is reached when the declared length is larger than the bytes received or is
            // negative. Nothing is posted, and the frame is dropped.
            if (decrypted == null) {
                return;
            }
            SenterLog.log("SENTER.DEVICE_LOG", "解密数据:" + ByteUtils.toHex(decrypted));
            if (!this.cachedCard.isConnected()) {
                SenterLog.log("SENTER.DEVICE_LOG", "cachedNFCCard.isConnect");
                messageHandler.sendEmptyMessage(10002);
                return;
            } else if (FrameCodec.isFrameInvalid(decrypted)) {
                SenterLog.log("SENTER.STAGE_LOG", "sam error----");
                Message msg = new Message();
                msg.what = 10003;
                msg.obj = decrypted[18];
                messageHandler.sendMessage(msg);
                return;
            } else if (decrypted[2] == 3 && decrypted[3] == 0x20 && decrypted[8] == 1){
                SenterLog.log("SENTER.DEVICE_LOG", "03 32");
                byte[] resetRet = this.cachedCard.transceive(FrameCodec.resetFrame);
                SenterLog.log("SENTER.DEVICE_LOG", "选卡回复" + ByteUtils.toHex(resetRet));
                byte[] selectRet = this.cachedCard.transceive(FrameCodec.selectFrame);
                byte[] activateRet = this.cachedCard.transceive(FrameCodec.activateFrame);
                SenterLog.log("SENTER.DEVICE_LOG", "读文件40:" + ByteUtils.toHex(selectRet));
                SenterLog.log("SENTER.DEVICE_LOG", "读文件40:" + ByteUtils.toHex(activateRet));
                if (selectRet == null || activateRet == null) {
                    Message msg = new Message();
                    msg.what = 10003;
                    msg.obj = "card error";
                    messageHandler.sendMessage(msg);
                    return;
                }
                this.dn = FrameCodec.extractFirst16(activateRet);

                byte[] selectLength = ByteUtils.shortToBytes(selectRet.length + 2);
                byte[] activateLength = ByteUtils.shortToBytes(activateRet.length + 2);
                byte[] selectByte = ByteUtils.concat(selectLength, selectRet);
                byte[] activateByte = ByteUtils.concat(activateLength, activateRet);
                byte[] retData = ByteUtils.concat(ByteUtils.concat(FrameCodec.queryFrame, FrameCodec.shortFrame), ByteUtils.concat(selectByte, activateByte));
                SenterLog.log("SENTER.DEVICE_LOG", "发送读文件40:" + ByteUtils.toHex(retData));
                byte[] secBuffer = FrameCodec.wrapEncryptedLogged("1000", retData, aesKey, aesUtils);
                // Here too, a true return from send means the frame did not go out.
                if (this.connection.send(secBuffer)) {
                    messageHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                    return;
                }
            } else if (decrypted[2] == 2 && decrypted[3] == 0x10) {
                SenterLog.log("SENTER.DEVICE_LOG", String.format("%02x,%02x", decrypted[11], decrypted[12]));
                if (decrypted[11] == 0 && decrypted[12] == (byte) 0x88) {
                    SenterLog.log("SENTER.DEVICE_LOG", "02 10");
                    Long nativeStart = System.nanoTime();
                    byte[] internalAuthReply = this.cachedCard.transceive(FrameCodec.payloadOf(decrypted));
                    Long nativeEnd = System.nanoTime();
                    // Elapsed nanoseconds are logged as whole milliseconds plus the leftover
                    // nanoseconds.
                    SenterLog.log("内部鉴别写卡时间",(nativeEnd-nativeStart)/1000000 +"ms :"+(nativeEnd-nativeStart)%1000000);
                    SenterLog.log("SENTER.DEVICE_LOG", "内部鉴别:" + ByteUtils.toHex(internalAuthReply));
                    if (internalAuthReply == null) {
                        Message msg = new Message();
                        msg.what = 10003;
                        msg.obj = "card error";
                        messageHandler.sendMessage(msg);
                        return;
                    }
                    byte[] retByte = FrameCodec.packMultiFrame("1001", internalAuthReply, aesKey, aesUtils);
                    if (this.connection.send(retByte)) {
                        messageHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                        return;
                    }
                } else if (decrypted[11] == 0 && decrypted[12] == (byte) 0x84) {
                    long startTime = System.nanoTime();
                    byte[] randomReply = this.cachedCard.transceive(FrameCodec.payloadOf(decrypted));
                    long endTime=System.nanoTime();
                    SenterLog.log("随机数写卡时间",(endTime-startTime)/1000000 +"ms :"+(endTime-startTime)%1000000);
                    SenterLog.log("SENTER.DEVICE_LOG", "随机数:" + ByteUtils.toHex(randomReply));
                    if (randomReply == null) {
                        Message msg = new Message();
                        msg.what = 10003;
                        msg.obj = "card error";
                        messageHandler.sendMessage(msg);
                        return;
                    }
                    byte[] retByte = FrameCodec.packMultiFrame("1001", randomReply, aesKey, aesUtils);
                    if (this.connection.send(retByte)) {
                        messageHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                        return;
                    }
                } else if (decrypted[11] == 0 && decrypted[12] == (byte) (0x82)) {
                    byte[] authResult = this.cachedCard.transceive(FrameCodec.payloadOf(decrypted));
                    SenterLog.log("SENTER.DEVICE_LOG", "外部鉴别:" + ByteUtils.toHex(authResult));
                    if (ByteUtils.toHex(authResult).equals("900000")) {
                        if (!this.isFileRead) {
                            try {
                                CardFileReadTask cardFileReadTask = new CardFileReadTask(this.cachedCard);
                                this.isFileRead = cardFileReadTask.readFiles();
                            } catch (Exception e) {
                                e.printStackTrace();
                                this.isFileRead = false;
                            }
                            SenterLog.log("SENTER.DEVICE_LOG", "读文件结果:" + this.isFileRead);
                        }
                    }
                    if(!this.isFileRead)
                    {
                        messageHandler.sendEmptyMessage(10002);
                        return;
                    }
                    if (!this.infoRequested) {
                        try {

                            byte[] secBuffer = FrameCodec.wrapEncryptedLogged("3002", this.cachedCard.getFileData(0), this.aesKey, this.aesUtils);
                            if (this.connection.send(secBuffer)) {
                                messageHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (decrypted[2] == 3 && decrypted[3] == 0x30) {
                SenterLog.log("SENTER.DEVICE_LOG", "6011");
                try {
                    byte[] secBuffer = FrameCodec.wrapEncryptedLogged("3004", this.cachedCard.getFileData(1), this.aesKey, this.aesUtils);
                    if (this.connection.send(secBuffer)) {
                        messageHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (decrypted[2] == 5 && decrypted[3] == 0x30) {
                SenterLog.log("SENTER.DEVICE_LOG", "6012");
                try {
                    byte[] secBuffer = FrameCodec.wrapEncryptedLogged("3006", this.cachedCard.getFileData(2), this.aesKey, this.aesUtils);
                    if (this.connection.send(secBuffer)) {
                        messageHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (decrypted[2] == 7 && decrypted[3] == 0x30) {
                SenterLog.log("SENTER.DEVICE_LOG", "6013");
                try {
                    byte[] zhiwen = this.cachedCard.getFileData(3);

                    // File 3 is sent only if FrameCodec finds a non-zero byte in it. Otherwise the
                    // session skips straight to the read-info request that type 9 would send.
                    if (FrameCodec.hasNonZeroInRange(zhiwen)) {
                        byte[] secBuffer = FrameCodec.wrapEncryptedLogged("3008", zhiwen, this.aesKey, this.aesUtils);

                        if (this.connection.send(secBuffer)) {
                            messageHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                            return;
                        }
                    } else {
                        SenterLog.log("SENTER.DEVICE_LOG", "启动读卡 no zhiwen");
                        // Set before sending, so a later 0x82 reply does not resend file 0.
                        this.infoRequested = true;

                        this.readInfoRequest = FrameCodec.encryptFrame(this.aesUtils, this.aesKey, FrameCodec.ackHeader, FrameCodec.readInfoFrame);
                        if (this.connection.send(this.readInfoRequest)) {
                            messageHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (decrypted[2] == 9 && decrypted[3] == 0x30) {
                SenterLog.log("SENTER.DEVICE_LOG", "6021");
                SenterLog.log("SENTER.DEVICE_LOG", "启动读卡 have zhiwen");
                this.infoRequested = true;

                this.readInfoRequest = FrameCodec.encryptFrame(this.aesUtils, this.aesKey, FrameCodec.ackHeader, FrameCodec.readInfoFrame);
                if (this.connection.send(this.readInfoRequest)) {
                    messageHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                    return;
                }
            } else if (decrypted[2] == 3 && decrypted[3] == 0x20 && decrypted[8] == 0) {
                SenterLog.log("SENTER.DEVICE_LOG", "非法sam:");
                Message msg = new Message();
                msg.what = 10003;
                msg.obj = decrypted[18];
                messageHandler.sendMessage(msg);
                return;
            } else if (decrypted[2] == 5 && decrypted[3] == 0x10) {
                // No reply is sent here. samId is kept, and the frame still goes through the
                // length check below.
                samId = FrameCodec.extractString(decrypted);
            }
            if (decrypted == null) {
                return;
            } else if (decrypted.length > 1024) {
                // 50 plus 2 is 52, which doubles to 104 and is clamped to 48, so 96 is reported
                // while the photo is still pending.
                orderTimes = 0x32;
                advanceProgress(false);
                byte[] successData = FrameCodec.extractData(decrypted);
                byte[] cardData = FrameCodec.unpackMultiFrame(successData);
                // The header reads below go up to offset 13, and a shorter payload ends the read
                // with the server error.
                if (cardData == null || cardData.length < 19) {
                    messageHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                    return;
                }
                // The text length comes from bytes 10 and 11 and the image length from bytes 12
                // and 13. Example: bytes 0x01 0x00 give a text length of 256.
                int textLength = ((cardData[10]) << 8) + (cardData[11]);
                IdentityCard card = FrameCodec.parseIdentityCard(cardData);
                card.DN = ByteUtils.bytesToHexSpaced(this.dn);
                card.SAMID = samId;
                // The card result is posted, the connection is closed and the flags are cleared
                // before any photo work. A photo failure therefore never holds back the card data.
                Message cardMsg = new Message();
                cardMsg.what = ConsantHelper.READ_CARD_SUCCESS;
                cardMsg.obj = card;
                messageHandler.sendMessage(cardMsg);
                this.closeConnection();
                this.cachedCard.reset();
                this.isFileRead = false;
                this.infoRequested = false;
                int imgLength = ((cardData[12]) << 8) + (cardData[13]);
                // The photo occupies imgLength + 1 bytes starting at textLength + 14. Example:
                // text length 256 and image length 1024 need at least 1295 bytes. If the bounds
                // fail, a 1024-byte zero placeholder is posted and stateCode becomes 5.
                if (textLength < 0 || imgLength < 0 || textLength + 14 + imgLength + 1 > cardData.length) {
                    stateCode = 5;
                    byte[] blankImg = new byte[1024];
                    Arrays.fill(blankImg, (byte) 0);
                    Message faceMsg = new Message();
                    faceMsg.what = ConsantHelper.READ_PHOTO_SUCESS;
                    faceMsg.obj = blankImg;
                    if (messageHandler != null) {
                        messageHandler.sendMessage(faceMsg);
                    }
                    return;
                }
                byte[] wltData = new byte[imgLength + 1];
                System.arraycopy(cardData, textLength + 14, wltData, 0, imgLength + 1);

                byte[] photoType = new byte[]{0, (byte) 0x20};
                byte[] photoLength = ByteUtils.intToBytes(imgLength);
                ByteUtils.concat(ByteUtils.concat(photoType, photoLength), wltData);
                FileOutputStream out = null;
                // Decoding is attempted only for 1024 or more photo bytes. Shorter data posts no
                // photo and leaves stateCode unchanged.
                if (wltData != null && wltData.length >= 1024) {
                    File wltFile = this.context.getFileStreamPath("image.wlt");
                    File bmpFile = this.context.getFileStreamPath("image.bmp");
                    String wltPath = wltFile.getAbsolutePath();
                    String bmpPath = bmpFile.getAbsolutePath();
                    File file;
                    int result;
                    DecodeWlt decoder = new DecodeWlt();
                    try {
                        // The raw photo is written to the app-private image.wlt and decoded into
                        // image.bmp. A positive result from Wlt2Bmp is taken as success, and only
                        // then is the bitmap posted.
                        out = new FileOutputStream(wltPath);
                        out.write(wltData);
                        out.close();
                        result = decoder.Wlt2Bmp(wltPath, bmpPath);
                        System.out.println("result=" + result);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        Log.i("result", result + "");
                        if (result > 0) {
                            Message headMsg = new Message();
                            headMsg.what = ConsantHelper.READ_PHOTO_SUCESS;
                            headMsg.obj = FrameCodec.bitmapToBytes(BitmapFactory.decodeFile(bmpPath));
                            messageHandler.sendMessage(headMsg);
                        }

                        // Both fixed-name files are deleted after decoding, so the next read
                        // starts without them.
                        file = new File(wltPath);
                        if (file.isFile() && file.exists()) {
                            boolean delete = file.delete();
                            if (delete) {
                                SenterLog.log("SENTER.DEVICE_LOG", "删除成功");
                            } else {
                                SenterLog.log("SENTER.DEVICE_LOG", "删除失败");
                            }
                        }

                        file = new File(bmpPath);
                        if (file.isFile() && file.exists()) {
                            boolean delete = file.delete();
                            if (delete) {
                                SenterLog.log("SENTER.DEVICE_LOG", "删除成功photo");
                            } else {
                                SenterLog.log("SENTER.DEVICE_LOG", "删除失败");
                            }
                        }


                        return;
                    } catch (Exception e) {
                        stateCode = 5;
                        byte[] blankImg = new byte[1024];
                        Arrays.fill(blankImg, (byte) 0);
                        Message faceMsg = new Message();
                        faceMsg.what = ConsantHelper.READ_PHOTO_SUCESS;
                        faceMsg.obj = blankImg;
                        if (messageHandler != null) {
                            messageHandler.sendMessage(faceMsg);
                        }
                    } finally {
                        // Closes the stream only when an exception came before the explicit close.
                        // Errors from this close are ignored.
                        try {
                            if (out != null) {
                                out.close();
                            }
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * 开启前台调度系统,以处理ACTION_DISCOVERED意图
     *
     * @return 如果现在启用前台调度系统,则返回true,否则返回false
     */
    public final boolean enableNfcForeground() {
        // The context must be an Activity, because of the casts in this method and in
        // disableNfcForeground. Returns true only when the adapter exists and is enabled and
        // foreground dispatch was requested.
        boolean isNfcStatusOk = false;
        //手机是否支持nfc
        if (this.context.getSystemService(Context.NFC_SERVICE) == null) {
            Toast.makeText(context, "手机不支持NFC!", Toast.LENGTH_LONG).show();
        } else {
            //获得系统中NFC服务
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
            //判断NFC是否开启
            if (nfcAdapter == null || !nfcAdapter.isEnabled()) {
                Toast.makeText(context, "请打开NFC!", Toast.LENGTH_LONG).show();
            } else {
                // Targets the context's own class with SINGLE_TOP, so discovered cards are
                // delivered to the running activity instead of a new instance.
                PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, new Intent(context, context.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
                IntentFilter[] filters = new IntentFilter[0];

                if (nfcAdapter != null) {
                    nfcAdapter.enableForegroundDispatch((Activity) this.context, pendingIntent, filters, null);
                    Toast.makeText(context, "请放置身份证!", Toast.LENGTH_LONG).show();
                    isNfcStatusOk = true;
                }

            }
        }
        return isNfcStatusOk;
    }

    /**
     * Does nothing unless an adapter exists and is enabled. The context must be the same Activity
     * that enabled dispatch.
     */
    public final void disableNfcForeground() {
        SenterLog.log("SENTER.STAGE_LOG", "a");
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this.context);
        SenterLog.log("SENTER.STAGE_LOG", "b");
        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            nfcAdapter.disableForegroundDispatch((Activity) this.context);
            SenterLog.log("SENTER.STAGE_LOG", "c");
        }
    }

    public final String getServerAddress() {
        return this.host;
    }

    public final int getServerPort() {
        return this.port;
    }

    public final void setServerAddress(String address) {
        this.host = address;
    }

    public final void setServerPort(int port) {
        this.port = port;
    }

    /**
     * Takes effect at the next key response. A non-empty value replaces the default filler field
     * in the identity frame.
     */
    public final void setCustomSim(String sim) {
        this.customSim = sim;
    }

    /**
     * Uses the application context, so the path is the app's private files directory whatever
     * context was passed in.
     */
    public final String getAppFilesPath() {
        return this.context.getApplicationContext().getFilesDir().getAbsolutePath();
    }


    public final int getStatus() {
        return this.status;
    }

    public final String getLastResult() {
        return this.lastResult;
    }

    /**
     * Polls every 250 ms. It returns the stateCode as text on 1, 2 or -1, or "3" after 120 polls.
     * Once success is set, a non-zero stateCode is returned as text. Zero builds JSON from
     * cardInfo, and "4" is returned if that fails.
     */
    public final String waitForResult() {

        int polls = 0;
        while (!this.success) {
            SystemClock.sleep(250);
            SenterLog.log("SENTER.STAGE_LOG", " iStateRet: " + this.stateCode);
            if (this.stateCode == 1 || this.stateCode == 2 || this.stateCode == -1) {
                return String.format("%d", this.stateCode);
            }
            polls++;
            // overtime
            if (polls > 30 * 4) {
                return String.format("%d", 3);
            }
        }
        SenterLog.log("SENTER.STAGE_LOG", " iStateRet: " + this.stateCode);
        if (stateCode != 0) {
            return String.format("%d", this.stateCode);
        } else {
            JSONObject jsonCard = new JSONObject();
            try {
                jsonCard.put("address", this.cardInfo.address);
                JSONArray avatar = new JSONArray();
                if (this.cardInfo.avatar != null) {
                    // Each avatar byte is widened to a signed int, so the values range from -128
                    // to 127.
                    for (int b : this.cardInfo.avatar) {
                        avatar.put(b);
                    }
                }
                jsonCard.put("avatar", avatar);
                jsonCard.put("birth", this.cardInfo.birth);
                jsonCard.put("cardNo", this.cardInfo.cardNo);
                jsonCard.put("dn", this.cardInfo.dn);
                jsonCard.put("ethnicity", this.cardInfo.ethnicity);
                jsonCard.put("name", this.cardInfo.name);
                jsonCard.put("period", this.cardInfo.period);
                jsonCard.put("SAMID", this.cardInfo.SAMID);
                jsonCard.put("sex", this.cardInfo.sex);
                jsonCard.put("authority", this.cardInfo.authority);
                this.cardJSON = jsonCard.toString();
                if (this.cardJSON != null && this.cardJSON.length() >= 2) {
                    // On success, callbackHandler is notified in addition to the JSON being
                    // returned. If callbackHandler is null, only the return value carries the
                    // result.
                    if (callbackHandler != null) {
                        callbackHandler.sendEmptyMessage(ConsantHelper.READ_CARD_SUCCESS);
                    }
                    return this.cardJSON;
                } else {
                    if (callbackHandler != null) {
                        callbackHandler.sendEmptyMessage(ConsantHelper.READ_CARD_FAILED);
                    }
                }
            } catch (JSONException e) {
                SenterLog.log("test", e.toString());
            }

            SenterLog.log("SENTER.STAGE_LOG", cardJSON);

            // Reached when building the JSON throws, or when the string fails the length check.
            return "4";
        }


    }

    @Override
    protected final void onLooperPrepared() {
        super.onLooperPrepared();
        /** 初始化 handlers. */

        this.messageHandler = new CardEventHandler(this, this.getLooper());

    }

}
