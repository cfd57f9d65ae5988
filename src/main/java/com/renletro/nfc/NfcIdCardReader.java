/*
 * Reads an identity card over NFC by relaying encrypted exchanges between the card, reached
 * through the ReaderHost, and a remote decoding server. startReading runs everything on a
 * background thread: it collects device and auth data, requests authorisation, then works through
 * the configured servers and, as a fallback, the preferred servers, calling fetchCardData for each
 * attempt. fetchCardData opens a card session, connects to a server and loops: each server reply
 * either carries the finished record (commands 0xF2, 0xF4, 0xF5) or a block-encrypted card
 * command. That command goes to the card through exchangeAuthId or exchangeReadInfo, and the
 * card's re-encrypted reply is sent back. The shared resultCode field carries each attempt's
 * outcome to startReading and is reported at the end. parseIdCard turns the finished record into
 * an IdentityCardZ for the host, and waiters on lock are woken when a read ends.
 */
package com.renletro.nfc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.renletro.codec.BlockCipher;
import com.renletro.codec.PictureDecoder;
import com.renletro.connection.ConnectionManager;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.integrationterminallibrary.utils.protocols.IDInfoUtil;
import com.renletro.packet.CardPacket;
import com.renletro.reader.GuidUtils;
import com.renletro.reader.IDecodeIDServerListener;
import com.renletro.reader.ManagerInfo;
import com.renletro.reader.ReaderManagerService;
import com.renletro.reader.ReaderServerInfo;
import com.renletro.reader.ReaderUtil;
import com.renletro.reader.RemoteLog;
import com.renletro.reader.SamConnection;
import com.renletro.reader.ServerSettings;
import com.renletro.reader.SrLog;
import com.renletro.reader.StateListener;
import com.renletro.util.ByteUtil2;
import com.renletro.util.PayloadCipher;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own StateListener, so progress steps raised inside fetchCardData become percentage
 * messages sent to the host.
 */
public class NfcIdCardReader implements StateListener {

    String logTag = "NfcIDCardReader";
    /**
     * Outcome of the latest attempt: 0 is success, a positive value is a server connect result
     * copied by connectSam, and negatives are failure codes set by fetchCardData and startReading.
     */
    int resultCode = -7;
    /**
     * Highest progress state reached so far; startReading resets it to 0, and stateChanged only
     * moves it upward.
     */
    int state;
    ReaderManagerService managerService;
    ManagerInfo managerInfo;
    ReaderHost host;
    /**
     * Monitor notified by the reading thread when it finishes, on success and on failure alike;
     * waiters must synchronize on this same object.
     */
    public Object lock = new Object();
    @Override
    public void stateChanged(int state) {
        // Ignores any state not above the current peak, so the reported percentage never goes
        // backwards; later calls to stateChanged(11) in the relay loop, after state 13, are
        // dropped.
        if (state > this.state) {
            this.state = state;
            // Worked mapping for fetchCardData's steps: 10 gives 10%, 11 gives 30%, 13 gives 50%,
            // 15 gives 80%, 16 gives 95%. Only an exact 0x10 gives 95, so a larger state would
            // report 80.
            if (state == 0x10) {
                host.handlerMessage(20000002, 95);
            } else if (state >= 0xF) {
                host.handlerMessage(20000002, 80);
            } else if (state >= 0xE) {
                host.handlerMessage(20000002, 60);
            } else if (state >= 0xD) {
                host.handlerMessage(20000002, 50);
            } else if (state >= 0xC) {
                host.handlerMessage(20000002, 40);
            } else if (state >= 0xb) {
                host.handlerMessage(20000002, 30);
            } else if (state >= 0xA) {
                host.handlerMessage(20000002, 10);
            }
        }
    }

    /**
     * Optional; when set, it is told the host, port and try number before each fetchCardData call
     * in the first phase of startReading.
     */
    IDecodeIDServerListener listener;

    private static final Map appKeys = new HashMap();

    static {

        appKeys.put("com.renletro.readerdemo", "JLjOZ9iMK3MnpTxuATA8v5iHazsiWYJl55LuYyaoRhuneBscd+pTm6gduUNEL8nloMZemrvJrtMvyEjt/iBg7WcEHSbWMssC2FP+Futa3SZepK8TZOKP6dFhgYQQ8x+o30z9gYCtW+BkYwXVTgLy3T9O34eNmtumbdxsIA+PSxzC1Nmrwwu24PT/zC22WKAGFlhCG4IuMSoxxXalKSMEs4alWdB/qyTFXaP1NxCVo1w1jLre2ibIfsWetbv06VmT");
        appKeys.put("com.ailk.wocf", "HLbnDQlWtbrjwlKPqwcN+dhWu7P1hlLQo4/lt2NcjiRSGI/8t5GgH+MkYe8TcE6HskjyEunv525yBVCu9Ql/sGHgTs4EC0Hr/wHMxVqHbwLJxrqfqAOClsCcboscSGkQlkBr3nCpQpBt5j78mbUe9YXY5berxDtV2PshTQg7QZ3XOZu7WKE13FiFGMxZfWhLIGtooVe0+I5C5nLZO6tQ2P2ZjuHQIHf9xlU/uSx4n89P+8bwpWVbgcWDSBCvh2KF");
        appKeys.put("com.asiainfo.cm10085", "eyKLGDw4Tz7s6fF8eM1JzegxIh87zb+YZ5OTrEMzinLRMZ/DQ4jqg2/89RV2p8sVhsuJ3PBFcQBkedTYCLBF8T/M2Ntv9rUuiNm33s33PADv6OsIPxN7gWU3ZdjU5aymWMiV0cAEcti5+I+Qy+eKyMGo8cA2m6jJzWkoKYoxu+DIwyJPI/o0gENNfUczJu0CJFI93lNKo0Mb/fHnFF9dAUcmVbGbRPmZLA6Dq9cQpxqfk+UYsOIE0++lHNfL+vMK");
        appKeys.put("com.renletro.esaleb.facerec", "d3E2HtUDS5QgyHareMf0K7dqWUdxCAFylSNEiIB94+vnA6A+MjKKRH8skbzLbGFpTpwj4Qf8fgHxh7IZRHrb6LNLihy6vS7wpNduHeifY0ZYNxzHI4KY5k8Ov03bcaQqFhBtx4cL1E/59uAIgxr6g+xMEb+O8KL4EZ1J2eKthhAjrk8xX9quId0+R1dOOapFhXKT7FdxS/6aZt3gRVd3HEV/i+IAcy5gbOArpqFpiHbVvNJ2hW4Z6GdWtfOeoawi");
    }

    private String serverKey = "AAAAQQCHZ9nr+pCUNCYoTo7YCYBEJo9bR3jdgOlMZXF3wB5ksTquOYZfF8hpFqJcodFRv1tTDTBgckIeppv8i99OVA6NAAAABQ8fHxEj";
    /**
     * Block-cipher key shared by fetchCardData, which decrypts server-to-card commands, and by the
     * three exchange methods, which encrypt card replies going back to the server; both sides must
     * use the same key.
     */
    byte[] cipherKey = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    List serverList = new ArrayList();
    /**
     * Cleared by connectSam, together with the identity on managerInfo, when the connect result is
     * 6, 7 or 8.
     */
    private String identity = "";
    private int packetSize = 512;

    /**
     * Number of fetchCardData calls made against one server in each round of startReading before
     * moving on.
     */
    public int retryCount = 2;

    private Context context;

    /**
     * Only a starting copy; fetchCardData derives it again from managerInfo.key() just before each
     * payload decryption.
     */
    private byte[] keyBytes;

    /**
     * Only stores serverKey and packetSize on this instance.
     */
    public void configure(String host, String serverKey, int packetSize) {

        this.serverKey = serverKey;
        this.packetSize = packetSize;
    }

    /**
     * Order matters: context must be set before getAppPackageName runs on the appid line, and the
     * app id and terminal serial are put on managerInfo before it is handed to the
     * ReaderManagerService singleton and ConnectionManager.
     */
    public NfcIdCardReader(ReaderHost host) {

        this.host = host;

        managerInfo = host.getManagerInfo();

        context = host.getmContext();
        keyBytes = ByteUtil2.toBytes(managerInfo.key());


        managerInfo.appid(getAppPackageName());
        managerInfo.setTerminalSn(Build.SERIAL);
        managerService = ReaderManagerService.getManager().setManagerInfo(managerInfo);

        ReaderUtil.INSTANCE.bindAuthService(context);

        ConnectionManager.INSTANCSE.init(context, managerInfo);

    }

    /**
     * Connects to the server and maps the raw result onto resultCode while returning the raw value
     * unchanged. A result of 0 leaves resultCode untouched. Positive results and -3 are copied as
     * is. Any other negative becomes -9; for example -4 sets resultCode to -9 but still returns
     * -4.
     */
    private int connectSam(SamConnection connection) {

        int result = connection.connect(managerInfo);
        SrLog.logInfoWithTag(logTag, "connect sam:" + connection.getServer().host() + ",result: " + result);
        RemoteLog.log("connect sam result: " + result);

        // These three results drop the cached identity, so the next connection starts without it.
        if (result == 6 || result == 7 || result == 8) {
            identity = "";
            managerInfo.identity(null);
        }
        if (result > 0) {
            resultCode = result;
            return result;
        } else if (result < 0) {
            if (result == -3) {
                resultCode = result;
                return result;
            } else {
                resultCode = -9;
                return result;
            }
        }
        return result;
    }

    /**
     * Performs one full card read against one server. It returns the finished record, or null with
     * resultCode explaining why. The SamConnection is closed in finally on every path, including
     * the early returns inside the loop.
     */
    private byte[] fetchCardData(ReaderServerInfo server) {

        // Default failure code; a relay error that leaves the loop through A1 ends the attempt
        // with this value.
        resultCode = -5;

        byte[] result = null;

        SamConnection connection = new SamConnection(null);

        try {

            stateChanged(10);
            RemoteLog.log("Reader OpenID");
            // The card session is opened before any server contact; its encrypted reply becomes
            // the first packet sent to the server.
            CardPacket openIDRep = this.exchangeOpenId();
            if (openIDRep==null||openIDRep.getStatus() != 0) {
                SrLog.logErrorWithTag(logTag,"OpenID error");
                // -8 makes startReading stop retrying altogether, since the card rather than the
                // server failed.
                resultCode = -8;
                if(openIDRep!=null) {
                    SrLog.logErrorWithTag(logTag,"Reader OpenID ERROR:"+openIDRep.getStatus());
                    RemoteLog.log("Reader OpenID ERROR:"+openIDRep.getStatus());
                }
            } else {

                connection.setServer(server);

                int ret = connectSam(connection);

                if (ret > 0) {

                    // A positive connect result is replaced by -11 here, and startReading treats
                    // -11 as final.
                    resultCode = -11;

                } else if (ret < 0) {

                    resultCode = -9;
                    managerService.serverError(connection.getServer(), 0);

                } else {

                    RemoteLog.log(server.host()+" "+server.port());

                    // The packet is swapped for each new card reply, so every loop pass sends the
                    // card's latest answer to the server.
                    CardPacket packet = openIDRep;

                    // Breaking out of A1 skips to the final return of null, keeping whatever
                    // resultCode was set just before.
                    A1:
                    {
                        while (true) {

                            stateChanged(11);

                            RemoteLog.log("Sent to Server:" + ByteUtil2.toHexString(packet.getBytes(), 0, 0, packet.getBytes().length));
                            SrLog.logDebug("Sent to Server:" + ByteUtil2.toHexString(packet.getBytes(), 0, 0, packet.getBytes().length));
                            SrLog.logInfoWithTag(logTag, "Sent to Server");
                            CardPacket resp = connection.send(packet);
                            SrLog.logInfoWithTag(logTag, "Recive from Server");

                            // A missing reply or a nonzero status ends the exchange with -5.
                            if (resp==null||resp.getStatus()!=0) {

                                SrLog.logErrorWithTag(logTag, "SAM ERROR:"+ (resp!=null?Integer.toHexString(resp.getStatus()):""));
                                RemoteLog.log("SAM ERROR:"+ (resp!=null?Integer.toHexString(resp.getStatus()):""));

                                        resultCode = -5;

                                        break A1;

                            } else {
                                RemoteLog.log("Recive from Server:" + ByteUtil2.toHexString(resp.getBytes(), 0, 0, resp.getBytes().length));
                                SrLog.logDebug("Recive from Server:" + ByteUtil2.toHexString(resp.getBytes(), 0, 0, resp.getBytes().length));

                                byte cmd = resp.getCommand();

                                // Final record. It is decrypted with the account key only when
                                // authorisation is on and the key is non-empty; otherwise the
                                // payload is returned as received.
                                if (cmd == (byte) 0xF2) {
                                    stateChanged(16);
                                    if (managerInfo.authorise() && managerInfo.key()!=null && !managerInfo.key().equals("")) {
                                        keyBytes = ByteUtil2.toBytes(managerInfo.key());
                                        return new PayloadCipher().decrypt(resp.getData(), keyBytes);
                                    }
                                    return resp.getData();
                                }

                                // Final record that is always decrypted with the account key.
                                if(cmd==(byte)0xf4){
                                    stateChanged(16);
                                    keyBytes = ByteUtil2.toBytes(managerInfo.key());
                                    byte[] plain = new PayloadCipher().decrypt(resp.getData(), keyBytes);
                                    SrLog.logDebug(new String(plain, "UTF-8"));
                                    return plain;
                                }

                                // Same as 0xF4, but also sets plainMode so that parseIdCard stores
                                // the record as a plain string in rawData.
                                if(cmd==(byte)0xf5){
                                    plainMode = true;
                                    stateChanged(16);
                                    keyBytes = ByteUtil2.toBytes(managerInfo.key());
                                    byte[] plain = new PayloadCipher().decrypt(resp.getData(), keyBytes);
                                    SrLog.logDebug(new String(plain, "UTF-8"));
                                    return plain;
                                }

                                // Payload runs from offset 6 up to, but not including, the last
                                // byte. For example, a 71-byte reply gives 64 bytes (offsets 6 to
                                // 69). A reply shorter than 7 bytes throws, and the catch turns
                                // that into -6.
                                byte[] data = new byte[resp.getBytes().length - 7];
                                System.arraycopy(resp.getBytes(), 6, data, 0, data.length);
                                // Only whole 16-byte blocks are decrypted in place; a 70-byte
                                // payload has its first 64 bytes decrypted and its last 6 left as
                                // is.
                                new BlockCipher().crypt(data, (data.length/16)*16, cipherKey, data, BlockCipher.DECRYPT);
                                // Drops the payload's last 4 bytes before passing it to the card;
                                // for example, 64 decrypted bytes become a 60-byte command.
                                byte[] input = new byte[resp.getBytes().length - 7 - 4];
                                System.arraycopy(data, 0, input, 0, input.length);
                                // These cases are commands 0xA4 and 0xA5 read as signed bytes. For
                                // any other command no case matches, so the unchanged packet is
                                // sent again on the next pass.
                                switch (cmd) {
                                    case -92: {
                                        stateChanged(13);
                                        RemoteLog.log("Reader AuthID");
                                        packet = this.exchangeAuthId(input);
                                        if( packet!=null&&packet.getStatus() == 0){

                                        }else {
                                            SrLog.logError("Reader A4 ERROR");
                                            RemoteLog.log("Reader A4 ERROR");
                                            // With resultCode still at the -5 set on entry, a
                                            // failed card exchange ends the attempt through A1;
                                            // otherwise the host's fail code is used and null is
                                            // returned at once.
                                            if (resultCode == -5) {
                                                break A1;
                                            }

                                            resultCode = host.getFailCode();

                                            return null;

                                        }
                                        break;
                                    }
                                    case -91: {
                                        stateChanged(15);
                                        RemoteLog.log("Reader ReadInfo");
                                        packet = this.exchangeReadInfo(input);
                                        if( packet!=null&&packet.getStatus() == 0){

                                        }else {
                                            SrLog.logError("Reader A5 ERROR:" + (packet!=null?Integer.toHexString(packet.getStatus()):""));
                                            RemoteLog.log("Reader A5 ERROR");
                                            if (resultCode == -5) {
                                                break A1;
                                            }

                                            resultCode = host.getFailCode();

                                            return null;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
            // Any exception, such as a short reply or a card I/O failure, marks the attempt -6 and
            // falls through to return null.
            resultCode = -6;
            RemoteLog.log(e.getMessage());


        } finally {
            connection.close();
        }

        return result;

    }

    /**
     * Sends the server's decrypted command to the card through the host and returns the card's
     * reply as a CardPacket, or null if the host returned null.
     */
    private CardPacket exchangeAuthId(byte[] commands) throws Exception{
        byte[] reply;
        CardPacket ret = null;
        SrLog.logInfoWithTag(logTag, "authid");
        reply =  host.authId(commands);
        SrLog.logInfoWithTag(logTag, "authid end");
        if(reply!=null){
            SrLog.logDebug(ByteUtil2.toHexString(reply, 0, 0, reply.length));
            // Re-encrypts the whole 16-byte blocks of the reply body in place, starting at offset
            // 6. For example, a 40-byte reply gives (40-7)/16*16 = 32 bytes at offsets 6 to 37,
            // while bytes 38 and 39 stay as received. Replies of 7 to 22 bytes have nothing
            // encrypted.
            byte[] rawData = new byte[((reply.length - 7)/16)*16];
            System.arraycopy(reply, 6, rawData, 0, rawData.length);
            new BlockCipher().crypt(rawData, rawData.length, cipherKey, rawData, BlockCipher.ENCRYPT);
            System.arraycopy(rawData, 0, reply, 6,  rawData.length);
            ret = new CardPacket();
            ret.parse(reply);
        }
        return ret;
    }

    /**
     * Same relay and in-place re-encryption as exchangeAuthId, but through the host's readInfo
     * call.
     */
    private CardPacket exchangeReadInfo(byte[] commands) throws Exception{
        byte[] reply;
        CardPacket ret = null;
        SrLog.logInfoWithTag(logTag, "readinfo");
        reply =  host.readInfo(commands);
        SrLog.logInfoWithTag(logTag, "readinfo end");
        if(reply!=null){
            SrLog.logDebug(ByteUtil2.toHexString(reply, 0, 0, reply.length));
            byte[] rawData = new byte[((reply.length - 7)/16)*16];
            System.arraycopy(reply, 6, rawData, 0, rawData.length);
            new BlockCipher().crypt(rawData, rawData.length, cipherKey, rawData, BlockCipher.ENCRYPT);
            System.arraycopy(rawData, 0, reply, 6,  rawData.length);
            ret = new CardPacket();
            ret.parse(reply);
        }
        return ret;
    }

    /**
     * Opens the card session through the host without any server input; the reply gets the same
     * block re-encryption from offset 6 before it is parsed.
     */
    private CardPacket exchangeOpenId() throws Exception{
        byte[] reply;
        CardPacket ret = null;
        SrLog.logInfoWithTag(logTag, "openid");
        reply =  host.openId();
        SrLog.logInfoWithTag(logTag, "openid end");
        if(reply!=null){
            SrLog.logDebug(ByteUtil2.toHexString(reply, 0, 0, reply.length));
            BlockCipher instance = new BlockCipher();
            byte[] rawData = new byte[((reply.length - 7)/16)*16];
            System.arraycopy(reply, 6, rawData, 0, rawData.length);
            instance.crypt(rawData, rawData.length, cipherKey, rawData, BlockCipher.ENCRYPT);
            System.arraycopy(rawData, 0, reply, 6,  rawData.length);
            ret = new CardPacket();
            ret.parse(reply);
        }
        return ret;
    }

    /**
     * Returns at once. The read runs on a new thread, and its outcome arrives through
     * host.readIDSuccess or host.handlerError, followed by a notify on lock.
     */
    public void startReading() {

        SrLog.logInfoWithTag(logTag, "调用NFC方式读身份证");

        new Thread() {

            public void run() {

                GuidUtils.getInstance().clearUUID();
                try {
                    // Resets the progress peak so this read reports percentages from the start.
                    state = 0;

                    int connectMethod = 0;

                    managerInfo.setConnectMethod(connectMethod);

                    String serialnumber = getDeviceSerial();
                    managerInfo.deviceSn(serialnumber);
                    managerInfo.setReaderSN(serialnumber);

                    // Pass an auth code to the server when one is available
                    Map result = null;
                    // The auth code is optional: a null map, a non-"0" code or any exception, such
                    // as a missing "code" entry, just leaves it unset.
                    try {
                        result = ReaderUtil.INSTANCE.getAuthData();
                        if (result != null && result.get("code").toString().equals("0")) {
                            SrLog.logInfoWithTag(logTag, "ac-" + result.get("info").toString());
                            managerInfo.setAuthCode(result.get("info").toString());
                        }
                    } catch (Exception e) {
                        SrLog.logInfoWithTag(logTag, "none");
                    }

                    // Authorisation must succeed (0) before any server is tried; otherwise the
                    // read fails with -11, which also skips the final result report.
                    int iVal = ServerSettings.INSTANCE.requestAuth(managerInfo);
                    if (iVal == 0) {

                        List servers = managerInfo.theSetServer();
                        int serverReads = 0;
                        int readCount = 0;
                        boolean isCancel = false;
                        boolean completed = false;
                        ReaderServerInfo server = new ReaderServerInfo();

                        int serverIndex = managerService.getServerIndex();

                        // Index just before the saved one, wrapping around; it marks where
                        // rotation stops. With 3 servers, a saved index of 0 gives 2 and a saved
                        // index of 2 gives 1.
                        int lastServerIndex = serverIndex>0?serverIndex-1:servers.size()-1;
                        // The 14-second budget is checked only at the start of each round, so a
                        // round already running can go past it.
                        long startTime = System.currentTimeMillis();
                        while (true) {

                            // stop trying the configured servers after 14 seconds
                            if ((System.currentTimeMillis() - startTime) > 14000) {
                                // isCancel also stops the preferred-server fallback below.
                                isCancel = true;
                                break;
                            }

                            // The first round always uses the first configured server, whatever
                            // the saved index is. An empty list throws here, and the outer catch
                            // reports -8.
                            if (readCount == 0) {
                                server = (ReaderServerInfo) servers.get(0);
                            } else {
                                // From the second round on, serverReads is always at least 1, so
                                // every round moves to the next index with wraparound. With 3
                                // servers and a saved index of 1, rounds use servers 0, 2 and then
                                // 0. With a single server the second round hits lastServerIndex
                                // and the loop ends.
                                if (serverReads >= 1) {
                                    if (serverIndex != lastServerIndex) {
                                        serverIndex = serverIndex+1;
                                        if(serverIndex>= servers.size()){
                                            serverIndex = 0;
                                        }
                                    } else {
                                        break;
                                    }
                                    // Still names the server that just failed, because server is
                                    // reassigned only after this log.
                                    RemoteLog.log("服务器 [" + server.host() + ":" + server.port() + "] 已经失败，切换到下一个服务器");
                                    SrLog.logDebugWithTag(logTag, "服务器 [" + server.host() + "] 已经失败，切换到下一个服务器");
                                    server = (ReaderServerInfo) servers.get(serverIndex% servers.size());
                                    serverReads = 0;
                                }
                            }
                            try {
                                // 50 ms pause before each round; an interrupt is ignored.
                                Thread.sleep(50);
                            } catch (InterruptedException ex) {
                            }
                            RemoteLog.log("使用服务器 [" + server.host() + ":" + server.port() + "]进行解析");

                            RemoteLog.log( "正在读取:" + (readCount + 1) + "次");

                            // Up to retryCount attempts on this server. A record of at least 1024
                            // bytes counts as success, and -8 stops the retries early because the
                            // card session itself failed.
                            for (int i = 0; i < retryCount; i++) {

                                SrLog.logInfoWithTag(logTag, "nfcSend");
                                if (listener != null) {
                                    listener.getThisServer(server.host(), server.port(), i + 1);
                                }

                                byte[] idCardData = fetchCardData(server);

                                if (idCardData != null && idCardData.length >= 1024) {
                                    parseIdCard(idCardData);
                                    resultCode = 0;
                                    managerService.saveServerIndex(serverIndex);
                                    completed = true;
                                    break;
                                } else {
                                    if (-8 == resultCode) {
                                        break;
                                    }
                                }
                            }

                            readCount++;
                            serverReads++;
                            // -8, -10, -11, any positive connect result and success all end the
                            // rotation. Only -5, -6, -9 and similar failures go on to another
                            // round, for at most 3 rounds.
                            if (resultCode == -8 || resultCode == -10 || resultCode == -11) {
                                break;
                            }

                            if (resultCode > 0) {
                                break;
                            }

                            if (resultCode == 0) {
                                break;
                            }
                            if (readCount >= 3) {
                                break;
                            }

                        }

                        if (!completed) {
                            List preferred;
                            // Fallback runs only when the manager has a non-empty host and the
                            // time budget was not used up. It tries each preferred server once and
                            // needs a record strictly longer than 1024 bytes.
                            if (!completed&&managerService.getManagerInfo().host() != null && !managerService.getManagerInfo().host().equals("")) {
                                // Copies the preferred list so the loop walks a fixed snapshot.
                                preferred = new ArrayList(managerService.getManagerInfo().preferServers());
                                for (int k = 0; k < preferred.size(); k++) {
                                    SrLog.logDebug("预设地址");

                                    if (isCancel) {
                                        break;
                                    }

                                    byte[] idCardData = fetchCardData((ReaderServerInfo) preferred.get(k));
                                    if (idCardData != null && idCardData.length > 1024) {
                                        parseIdCard(idCardData);
                                        resultCode = 0;
                                        completed = true;
                                        managerService.saveServerIndex(serverIndex);
                                        break;
                                    }
                                }
                            }

                            if (!completed) {
                                // Every route failed; the host gets the last attempt's resultCode.
                                host.handlerError(resultCode);
                            }
                        }
                    } else {

                        SrLog.logInfoWithTag(logTag, "reqAuth : " + iVal);

                        resultCode = -11;

                        host.handlerError(resultCode);
                    }

                } catch (Exception ex) {
                    RemoteLog.log(ex.getMessage());
                    ex.printStackTrace();

                    // Unexpected errors are reported to the host as -8, while the report in
                    // finally still uses the current resultCode.
                    host.handlerError(-8);

                } finally {

                    // -11 is left out of the result report; every other outcome, success included,
                    // is reported.
                    if (resultCode != -11) {
                        ReaderUtil.reportResult(resultCode, managerInfo);
                    }
                    try {

                        // Always runs, so a thread waiting on lock is woken whether the read
                        // succeeded or not.
                        synchronized (lock) {
                            lock.notifyAll();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    public void setSessionHint(String hint) {
    }

    public void setListener(IDecodeIDServerListener listener) {
        this.listener = listener;
    }


    /**
     * Builds an IdentityCardZ from a finished record and always passes it to host.readIDSuccess,
     * even when parsing failed partway. Without an account key, only the raw bytes and a
     * default-charset String of them are stored. In plainMode the record goes to rawData and the
     * card keeps no fields.
     */
    public void parseIdCard(byte[] originalBytesNotDecode) {
        IdentityCardZ idcard = new IdentityCardZ();
        if (managerInfo.key() == null|| managerInfo.key().equals("") ) {
            idcard.originalStringNotDecode = new String(originalBytesNotDecode);
            idcard.originalBytesNotDecode = originalBytesNotDecode;
        } else {

            if (plainMode) {
                rawData = new String(originalBytesNotDecode);
            } else {
                byte[] personInfoData = new byte[256];
                // The 256-byte personal-info block starts at offset 3 of the record; the 1024-byte
                // minimum enforced by startReading keeps this copy in range.
                System.arraycopy(originalBytesNotDecode, 3, personInfoData, 0, personInfoData.length);
                // For this account the whole record is read as UTF-8 JSON. Any missing key or bad
                // JSON is only printed, so the host gets a card filled up to the failing field.
                if (managerInfo.accessAccount().equals("china_mobile")) {
                    String json;
                    try {
                        json = new String(originalBytesNotDecode, "UTF-8");
                        JSONObject jsonObject = new JSONObject(json);
                        idcard.originalString = DataEncoder.encode(originalBytesNotDecode);
                        idcard.originalBytes = personInfoData;
                        idcard.name = jsonObject.getString("name");
                        idcard.address = jsonObject.getString("address");
                        idcard.authority = jsonObject.getString("authority");
                        idcard.birth = jsonObject.getString("birth");
                        idcard.birthPrim = idcard.formatBirth(jsonObject.getString("birth"));
                        idcard.cardNo = jsonObject.getString("cardNo");
                        idcard.ethnicity = jsonObject.getString("ethnicity");
                        idcard.period = jsonObject.getString("period");
                        idcard.periodPrim = jsonObject.getString("period");
                        idcard.gender = jsonObject.getString("sex");
                        idcard.avatar = PictureDecoder.decode(jsonObject.getString("picture"));
                        idcard.dn = jsonObject.getString("dn");
                        idcard.UUID = jsonObject.getString("UUID");
                        idcard.nfcSignature = jsonObject.getString("nfcSignature");
                        idcard.timeTag = jsonObject.getString("timeTag");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    // A two-character type tag at offset 248 of the info block picks the layout:
                    // "I" and "J" have their own extractors, and anything else, including null,
                    // uses IDInfoUtil.
                    String type = IdentityCardZ.extract(personInfoData,248,2);
                    Map result;
                    if(type!=null&&type.equals("I")){
                        result = IdentityCardZ.extractFPRIDInfo(personInfoData, null);
                        // The "I" and "J" branches encode the whole record into originalString,
                        // while the default branch encodes only the 256-byte info block.
                        idcard.originalString = DataEncoder.encode(originalBytesNotDecode);
                        idcard.originalBytes = personInfoData;
                        idcard.idType = "I";
                        idcard.chineseName = (String) result.get("ID_CHINESE_NAME");
                        idcard.englishName = (String) result.get("ID_NAME");
                        idcard.authorityCode = (String) result.get("ID_ASSIGN_ORG");
                        idcard.birth = (String) result.get("ID_BIRTHDAY");
                        idcard.birthPrim = idcard.formatBirth((String) result.get("ID_BIRTHDAY"));
                        idcard.cardNo = (String) result.get("ID_NUMBER");
                        idcard.nationality = (String) result.get("ID_NATION_NAME");
                        idcard.gender = (String) result.get("ID_GENDER_NAME");
                        idcard.issuanceDate = (String) result.get("ID_VALID_FROM");
                        idcard.expiryDate = (String) result.get("ID_VALID_TO");
                    }else if(type!=null&&type.equals("J")){
                        result = IdentityCardZ.extractGATIDInfo(personInfoData,null);
                        idcard.originalString = DataEncoder.encode(originalBytesNotDecode);
                        idcard.originalBytes = personInfoData;
                        idcard.idType = "J";
                        idcard.CertType = "J";
                        idcard.name = (String) result.get("ID_NAME");
                        idcard.address = (String) result.get("ID_ADDRESS");
                        idcard.authority = (String) result.get("ID_ASSIGN_ORG");
                        idcard.birth = (String) result.get("ID_BIRTHDAY");
                        idcard.birthPrim = idcard.formatBirth((String) result.get("ID_BIRTHDAY"));
                        idcard.cardNo = (String) result.get("ID_NUMBER");
                        idcard.PassCardNo = (String) result.get("ID_ACESSNUM");
                        idcard.PassNu = (String) result.get("ID_SIGNNUM");
                        // Validity is joined as from-to with a hyphen; the raw bounds are also
                        // kept in periodStart and periodEnd.
                        idcard.period = (String) result.get("ID_VALID_FROM") + "-" + (String) result.get("ID_VALID_TO");
                        RemoteLog.log(idcard.period);
                        idcard.periodPrim = idcard.formatPeriod((String) result.get("ID_VALID_FROM"), (String) result.get("ID_VALID_TO"));
                        idcard.gender = (String) result.get("ID_GENDER_NAME");
                        idcard.periodStart = (String) result.get("ID_VALID_FROM");
                        idcard.periodEnd = (String) result.get("ID_VALID_TO");
                        // The UUID and time tag come from this device rather than from the record.
                        idcard.UUID = managerInfo.getSerialNumber();
                        idcard.timeTag = ReaderUtil.INSTANCE.currentTime();
                    }else {
                        result = IDInfoUtil.extractIDInfo(personInfoData, null);
                        idcard.originalString = DataEncoder.encode(personInfoData);
                        idcard.originalBytes = personInfoData;
                        idcard.name = (String) result.get("ID_NAME");
                        idcard.address = (String) result.get("ID_ADDRESS");
                        idcard.authority = (String) result.get("ID_ASSIGN_ORG");
                        idcard.birth = (String) result.get("ID_BIRTHDAY");
                        idcard.birthPrim = idcard.formatBirth((String) result.get("ID_BIRTHDAY"));
                        idcard.cardNo = (String) result.get("ID_NUMBER");
                        idcard.ethnicity = (String) result.get("ID_NATION_NAME");
                        idcard.period = (String) result.get("ID_VALID_FROM") + "-" + (String) result.get("ID_VALID_TO");
                        idcard.periodPrim = idcard.formatPeriod((String) result.get("ID_VALID_FROM"), (String) result.get("ID_VALID_TO"));
                        idcard.gender = (String) result.get("ID_GENDER_NAME");
                    }

                    // Image length is a 16-bit little-endian value at offsets 260 and 261. For
                    // example, bytes 0x00 and 0x04 give 0 + (4 << 8) = 1024, so the image is taken
                    // from offsets 262 to 1285.
                    int length = (originalBytesNotDecode[260] & 255) + ((originalBytesNotDecode[261] & 255) << 8);
                    SrLog.logInfoWithTag(logTag,"len: "+length);
                    byte[] avatarData = new byte[length];
                    System.arraycopy(originalBytesNotDecode, 262, avatarData, 0, avatarData.length);
                    idcard.avatar = avatarData;
                    // A 16-byte dn field starts 3 bytes after the image and is read only when the
                    // record runs past that point; with a 1024-byte image, dn begins at offset
                    // 1289.
                    if (originalBytesNotDecode.length > 262 + length + 3) {
                        byte[] dnData = new byte[16];
                        System.arraycopy(originalBytesNotDecode, 262 + length + 3, dnData, 0, dnData.length);
                        idcard.dn = ByteUtil2.toHexString(dnData, 0, 0, 16);
                        SrLog.logDebug(idcard.dn);
                    }
                }
            }
        }
        host.readIDSuccess(idcard);
    }


    /**
     * Resolves this app's own package name through the PackageManager. It returns null if the
     * lookup fails, and the constructor then uses that value as the app id.
     */
    public String getAppPackageName() {

        String packageName = this.context.getPackageName();
        String appPackageName = null;
        try {
            appPackageName = this.context.getPackageManager().getApplicationInfo(packageName, 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appPackageName;
    }

    /**
     * Set only by a 0xF5 final record in fetchCardData; parseIdCard checks it to store the record
     * as text in rawData.
     */
    private boolean plainMode = false;

    public String getDeviceSerial() {
        return ReaderUtil.getDeviceSerial(this.context);
    }

    /**
     * Empty until parseIdCard runs in plainMode; getRawData returns whatever was stored last.
     */
    private String rawData = "";

    public String getRawData(){
        return rawData;
    }

}
