/*
 * Turns an asynchronous remote dispenser service into blocking calls. setContext binds the
 * service, and onServiceConnected later stores the proxy in service. Most operations preset their
 * own result field, start a thread that makes one remote call with this object as the callback,
 * then wait on the shared lock for a fixed time. The callback that writes that field notifies the
 * lock, and the caller returns the field whether or not it was written. If the remote call throws,
 * the thread stores -1 and notifies instead. transmitApdu and powerOnCard call the service
 * directly, with no wait.
 */
package com.daldero.sunrizetech.srscdlibrary.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.dralaVan.ipc.IDispenserService;
import com.daldero.sunrizetech.srscdlibrary.idcard.CardInfo;
import com.daldero.sunrizetech.srscdlibrary.idcard.IdCardParser;
import com.daldero.sunrizetech.srscdlibrary.idcard.StringUtils;
import com.daldero.sunrizetech.srscdlibrary.log.SdcLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 执行命令helper
 */
public final class SmartCardHelper extends SmartCardBase {
    // 主服务
    public IDispenserService service;
    // 同步锁
    Object lock = new Object();
    // 设备状态
    private String deviceStatus = "";
    // 发卡服务绑定状态
    public boolean serviceBound = false;
    // 上下文
    private Context context;
    // 返回结果
    private String jsonResult = "";
    /**
     * 返回code
     */
    private int errorCode = -1;
    /**
     * 卡证书状态
     */
    private String certStatus = "";
    /**
     * ICCID
     */
    private String iccid = "";
    /**
     * 证书DN
     */
    private String certDn = "";
    /**
     * 单例
     */
    private static SmartCardHelper instance;
    /**
     * 电子锁返回
     */
    private int openLockResult = -1;
    /**
     * 设置密码返回码
     */
    private int setPwdResult = -1;
    /**
     * 图片是否需要由位图数据转换为JPEG
     */
    private boolean convertPicture = false;

    /**
     * One shared instance holds the context, the binding state and every result field, so all
     * callers see the same values.
     */
    public static SmartCardHelper getInstance() {
        if (instance == null) {
            instance = new SmartCardHelper();
        }
        return instance;
    }

    /**
     * Keeps serviceBound in step with the binding for connectService, disconnectService and
     * setContext.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder i) {
            SdcLogger.debug("SDCHelper", "sdkservice connected");
            SmartCardHelper.this.serviceBound = true;
            // asInterface turns the raw binder into the proxy that every operation below calls.
            SmartCardHelper.this.service = IDispenserService.DispenserServiceStub.asInterface(i);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            SdcLogger.error("SDCHelper", "sdkservice disconnected");
            // service is not cleared here, so it still holds the proxy from the lost connection.
            SmartCardHelper.this.serviceBound = false;
        }
    };


    /**
     * 连接服务
     */
    public final void connectService() {
        // bindSdkService dereferences context, which only setContext assigns, so setContext has to
        // run first.
        if (!serviceBound) { //服务未绑定，绑定服务
            bindSdkService();
        }
    }

    /**
     * 断开连接服务
     */
    public final void disconnectService() {
        if (serviceBound) { //服务已绑定，断开
            // The flag is reset here because Android calls onServiceDisconnected only when a
            // connection is lost, not on an explicit unbind.
            context.unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Ends readCertDn. A blank DN is stored as "-90", so the caller can tell an empty reply from
     * the "-80" preset left on timeout. code is only logged.
     */
    @Override
    public final void onData(int code, String certDN) {
        SdcLogger.debug("SDCHelper", String.valueOf(code));
        if (StringUtils.isBlank(certDN)) {
            this.certDn = "-90";
        } else {
            this.certDn = certDN;
        }
        //返回数据
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * Builds the read result. If pictureBytes is null, an empty object is returned with no result
     * key. Each put has its own try, so one failing key does not drop the others.
     */
    private JSONObject cardInfoToJson(CardInfo cardInfo) {
        JSONObject retData = new JSONObject();
        //图片信息判空，为空则为数据异常
        if (cardInfo.pictureBytes != null) {
            // Strips the 族 character, e.g. a nation value ending in 族 is sent without that suffix.
            if (cardInfo.nation != null && cardInfo.nation.contains("族")) {
                cardInfo.nation = cardInfo.nation.replace("族", "");
            }
            // String.replace drops every 月 in birthDate, not only a trailing one.
            if (cardInfo.birthDate != null && cardInfo.birthDate.contains("月")) {
                cardInfo.birthDate = cardInfo.birthDate.replace("月", "");
            }
            try {
                retData.put("result", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                retData.put("name", cardInfo.name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // gendercode and gender get the same value, as do nationcode and nation below.
            try {
                retData.put("gendercode", cardInfo.gender);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                retData.put("gender", cardInfo.gender);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                retData.put("nationcode", cardInfo.nation);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                retData.put("nation", cardInfo.nation);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                retData.put("born", cardInfo.birthDate);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                retData.put("address", cardInfo.address);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                retData.put("cardno", cardInfo.cardNumber);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                retData.put("issuedat", cardInfo.issuedAt);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // validPeriod is built as from + "-" + to, so split gives [from, to]. If validPeriod
            // is null, or has no hyphen so split[1] does not exist, the exception escapes to
            // onEvent's catch and the result becomes -70.
            String[] split = cardInfo.validPeriod.split("-");
            try {
                retData.put("effecteddate", split[0]);
                retData.put("expireddate", split[1]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // With convertPicture set the bytes are treated as raw pixel data and re-encoded as
            // JPEG; otherwise they are passed through as Base64 unchanged.
            String picStr = convertPicture ? bitmapToBase64(bytesToBitmap(cardInfo.pictureBytes)) : Base64.encodeToString(cardInfo.pictureBytes, Base64.DEFAULT);
            // Base64.DEFAULT breaks its output into lines of 76 characters. Removing the breaks
            // keeps the JSON value on one line.
            picStr = picStr.replace("\n", "");
            try {
                retData.put("picture", picStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return retData;
    }

    /**
     * Rebuilds a fixed 102x126 RGB_565 image from packed 3-byte pixels. It walks the array from
     * the end and fills rows right to left, then top to bottom. Data for more than 102*126 pixels
     * pushes y past the last row, and setPixel then throws.
     */
    private static Bitmap bytesToBitmap(byte[] bitmapData) {
        Bitmap bitmap = Bitmap.createBitmap(102, 126, Bitmap.Config.RGB_565);
        int bitmapDataLen = bitmapData.length;
        int x = 101;
        int y = 0;
        // Reads bytes i-2, i-1 and i as red, green and blue. Example: with a 6-byte array, i=5
        // reads bytes 3..5 into pixel (101,0), then i=2 fails the i >= 3 test, so bytes 0..2 are
        // never read.
        for (int i = bitmapDataLen - 1; i >= 3; i -= 3) {
            int blue = bitmapData[i] & 0xff;
            // Shifting and then masking keeps only the 8 channel bits, dropping the sign extension
            // of Java's signed bytes.
            int green = (bitmapData[i - 1] << 8) & 0xff00;
            int red = (bitmapData[i - 2] << 16) & 0xff0000;
            int pixCol = blue + green + red;
            bitmap.setPixel(x--, y, pixCol);
            if (x < 0) {
                x = 101;
                y++;
            }
        }
        return bitmap;
    }

    /**
     * Compresses to JPEG at quality 100 and Base64-encodes the bytes. The result is null only for
     * a null bitmap or a caught IOException.
     */
    private static String bitmapToBase64(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                baos.flush();
                baos.close();
                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes again in finally, so the stream is also closed when an exception skipped the
            // close inside try.
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Ends readCert and readCertBySam. On code 0 the card text and picture are parsed into
     * jsonResult; any other code is stored as {"result":code}.
     */
    @Override
    public final void onEvent(int code, String cardInfoStr, String pictureBase64) {
        //读卡事件回调
        SdcLogger.debug("SDCHelper", String.valueOf(code));
        // Every branch ends in the notify below, so a thread waiting in readCert or readCertBySam
        // wakes on both success and failure.
        if (code == 0) {    //0成功，其它失败
            //数据准备成功
            try {
                // The type mark picks the parser. Blank uses the ordinary layout, "I" the
                // travel-permit layout and "J" the old layout. Any other mark leaves validPeriod
                // unset, so cardInfoToJson throws and the result becomes -70.
                CardInfo cardInfo = new CardInfo();
                //第124位为证件类型标志
                String select = IdCardParser.substr(cardInfoStr, 124, 1);
                cardInfo.rawData = cardInfoStr;
                if (StringUtils.isBlank(select)) {
                    //普通居民身份证
                    Map<String, String> cardMap = IdCardParser.parseIdCard(cardInfoStr);
                    cardInfo.typeMark = "";
                    cardInfo.name = cardMap.get("ID_NAME");
                    cardInfo.address = cardMap.get("ID_ADDRESS");
                    cardInfo.issuedAt = cardMap.get("ID_ASSIGN_ORG");
                    cardInfo.birthDate = cardMap.get("ID_BIRTHDAY");
                    cardInfo.age = CardInfo.calcAge(cardMap.get("ID_BIRTHDAY"));
                    cardInfo.cardNumber = cardMap.get("ID_NUMBER");
                    cardInfo.nation = cardMap.get("ID_NATION_NAME");
                    // validPeriod is joined with "-" so that cardInfoToJson can split it back.
                    // validFrom and validTo also keep the two parts separately.
                    cardInfo.validPeriod = cardMap.get("ID_VALID_FROM") + "-" + cardMap.get("ID_VALID_TO");
                    cardInfo.validity = CardInfo.calcValidity(cardMap.get("ID_VALID_FROM"), cardMap.get("ID_VALID_TO"));
                    cardInfo.gender = cardMap.get("ID_GENDER_NAME");
                    cardInfo.validFrom = cardMap.get("ID_VALID_FROM");
                    cardInfo.validTo = cardMap.get("ID_VALID_TO");
                } else if (select.equals("I")) {
                    // This branch fills chineseName, englishName and assignOrg rather than name,
                    // address and issuedAt, which are the fields cardInfoToJson reads.
                    Map<String, String> cardMap = IdCardParser.parseTravelPermit(cardInfoStr);
                    cardInfo.typeMark = "I";
                    cardInfo.chineseName = cardMap.get("ID_CHINESE_NAME");
                    cardInfo.englishName = cardMap.get("ID_NAME");
                    cardInfo.assignOrg = cardMap.get("ID_ASSIGN_ORG");
                    cardInfo.birthDate = cardMap.get("ID_BIRTHDAY");
                    cardInfo.age = CardInfo.calcAge(cardMap.get("ID_BIRTHDAY"));
                    cardInfo.cardNumber = cardMap.get("ID_NUMBER");
                    cardInfo.nationName = cardMap.get("ID_NATION_NAME");
                    cardInfo.gender = cardMap.get("ID_GENDER_NAME");
                    cardInfo.foreignValidFrom = cardMap.get("ID_VALID_FROM");
                    cardInfo.foreignValidTo = cardMap.get("ID_VALID_TO");
                    cardInfo.validPeriod = cardMap.get("ID_VALID_FROM") + "-" + cardMap.get("ID_VALID_TO");
                } else if (select.equals("J")) {
                    Map<String, String> cardMap = IdCardParser.parseOldIdCard(cardInfoStr);
                    cardInfo.rawData = cardInfoStr;
                    cardInfo.typeMark = "J";
                    cardInfo.subType = "J";
                    cardInfo.name = cardMap.get("ID_NAME");
                    cardInfo.address = cardMap.get("ID_ADDRESS");
                    cardInfo.issuedAt = cardMap.get("ID_ASSIGN_ORG");
                    cardInfo.birthDate = cardMap.get("ID_BIRTHDAY");
                    cardInfo.age = CardInfo.calcAge(cardMap.get("ID_BIRTHDAY"));
                    cardInfo.cardNumber = cardMap.get("ID_NUMBER");
                    cardInfo.accessNum = cardMap.get("ID_ACESSNUM");
                    cardInfo.signNum = cardMap.get("ID_SIGNNUM");
                    cardInfo.validPeriod = cardMap.get("ID_VALID_FROM") + "-" + cardMap.get("ID_VALID_TO");
                    cardInfo.validity = CardInfo.calcValidity(cardMap.get("ID_VALID_FROM"), cardMap.get("ID_VALID_TO"));
                    cardInfo.gender = cardMap.get("ID_GENDER_NAME");
                    cardInfo.validFrom = cardMap.get("ID_VALID_FROM");
                    cardInfo.validTo = cardMap.get("ID_VALID_TO");
                }
                // The picture is decoded after the type branches, so every layout carries it. A
                // null or malformed pictureBase64 throws here and ends as -70.
                cardInfo.pictureBytes = Base64.decode(pictureBase64, Base64.DEFAULT);
                jsonResult = cardInfoToJson(cardInfo).toString();
            } catch (Exception e) {
                SdcLogger.error("SDCHelper", "解析成功数据异常", e);
                // Any failure in parsing or in cardInfoToJson replaces jsonResult with
                // {"result":-70}, discarding partial data.
                setResultCode(-70);
            }
        } else {
            //出错
            setResultCode(code);
        }
        // All operations share this one lock, and notify wakes a single waiter whatever operation
        // it belongs to. Calls must not overlap, or one operation's callback can end another's
        // wait with that other's preset still in place.
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * Ends readCardStatus. Blank text becomes "-90"; any other text is returned as it came.
     */
    @Override
    public final void onText(String text) {
        if (StringUtils.isBlank(text)) {
            certStatus = "-90";
        } else {
            SdcLogger.debug("SDCHelper", text);
            certStatus = text;
        }
        //返回数据
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * Ends getDeviceStatus. Whatever non-blank log text arrives first becomes the returned status.
     */
    @Override
    public final void onLog(String log) {
        if (StringUtils.isBlank(log)) {
            deviceStatus = "-90";
        } else {
            SdcLogger.debug("SDCHelper", log);
            deviceStatus = log;
        }
        synchronized (lock) {
            //返回数据
            lock.notify();
        }
    }

    /**
     * Ends moveCard, readCardIccid and writeUniCard, which all return through errorCode. msg is
     * kept as iccid whichever of the three made the call.
     */
    @Override
    public final void onMessage(int code, String msg) {
        SdcLogger.debug("SDCHelper", String.valueOf(code));
        if (!StringUtils.isBlank(msg)) {
            iccid = msg;
            SdcLogger.debug("SDCHelper", msg);
        } else {
            iccid = "";
        }
        errorCode = code;
        //返回数据
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * Progress reports write nothing and never notify, so they cannot end a wait early.
     */
    @Override
    public final void onProgress(int code, int progress) {

    }

    /**
     * Ends setOpenElectLockPwd: the state value becomes its return value.
     */
    @Override
    public final void onState(int state) {
        SdcLogger.debug("SDCHelper", String.valueOf(state));
        setPwdResult = state;
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * Ends openElectronicLock: the code becomes its return value.
     */
    @Override
    public final void onCode(int code) {
        SdcLogger.debug("SDCHelper", String.valueOf(code));
        openLockResult = code;
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * json中result字段赋值
     */
    final void setResultCode(int resultCode) {
        // Replaces the whole jsonResult with {"result":code}, so any card data stored earlier is
        // lost.
        JSONObject json = new JSONObject();
        try {
            json.put("result", resultCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        jsonResult = json.toString();
    }

    /**
     * 绑定发卡服务
     */
    private void bindSdkService() {
        // The explicit component targets the service in another package. BIND_AUTO_CREATE starts
        // that service if it is not running.
        Intent intent = new Intent();
        intent.setAction("com.renletro.smartcarddispenser.service.MainService");
        intent.setComponent(new ComponentName("com.renletro.smartcarddispenser.sdkservice", "com.renletro.smartcarddispenser.service.MainService"));
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 读卡
     */
    public final String readCert() {
        // This path passes the picture through as Base64. readCertBySam sets the flag to true.
        convertPicture = false;
        // Preset {"result":-80}. It is returned unchanged if onEvent does not write within the
        // wait.
        setResultCode(-80);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The wait below is 100 ms longer than the 10000 passed to the service.
                    service.subscribe(10 * 1000, SmartCardHelper.this);
                } catch (Exception e) {
                    SdcLogger.error("SDCHelper", "readCert err", e);
                    setResultCode(-1);
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            }
        }).start();
        synchronized (lock) {
            try {
                //最多等待10.1秒
                lock.wait(10100);
            } catch (Exception e) {
                // An interrupt ends the wait early, and the current jsonResult is returned. This
                // notify can only wake some other waiter.
                lock.notify();
            }
            // The field is read while holding the lock, after the callback's notify released it.
            return jsonResult;
        }
    }

    /**
     * 弹卡
     */
    public final int moveCard(final int flag) {
        // -80 stays if onMessage does not write errorCode within 2 s.
        errorCode = -80;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    service.setCallbackFlags(SmartCardHelper.this, flag);
                } catch (Exception e) {
                    SdcLogger.error("SDCHelper", "moveCard err", e);
                    errorCode = -1;
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            }
        }).start();
        synchronized (lock) {
            try {
                lock.wait(2 * 1000);
            } catch (Exception e) {
                lock.notify();
            }
            return errorCode;
        }
    }

    /**
     * 设置上下文
     */
    public final void setContext(Context context) {
        // Binding completes asynchronously, so service can still be null right after this returns.
        // An operation started in that window fails in its thread and returns -1.
        this.context = context;
        if (!serviceBound) {
            bindSdkService();
        }
    }

    /**
     * 读取ICCID
     */
    public final String readCardIccid() {
        errorCode = -80;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    service.removeCallback(SmartCardHelper.this);
                } catch (Exception e) {
                    SdcLogger.error("SDCHelper", "readCardICCID err", e);
                    errorCode = -1;
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            }
        }).start();
        synchronized (lock) {
            try {
                lock.wait(5000);
            } catch (Exception e) {
                lock.notify();
            }
            // Any non-zero code, including the -80 preset or -1, is returned as its decimal
            // string, e.g. "-80". Only code 0 returns the msg from onMessage, which may be empty.
            if (errorCode != 0) {
                return String.valueOf(errorCode);
            } else {
                return iccid;
            }
        }
    }

    /**
     * 设置电子锁密码
     */
    public final int setOpenElectLockPwd(final String oldPwd, final String newPwd, final String serialPortNumber, final String macAddress) {
        // At 1 s this is the shortest wait here. -80 remains if onState has not written by then.
        setPwdResult = -80;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    service.executeTask(oldPwd, newPwd, serialPortNumber, macAddress, SmartCardHelper.this);
                } catch (Exception e) {
                    SdcLogger.error("SDCHelper", "setOpenElectLockPwd err", e);
                    setPwdResult = -1;
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            }
        }).start();
        synchronized (lock) {
            try {
                lock.wait(1000);
            } catch (Exception e) {
                lock.notify();
            }
            return setPwdResult;
        }
    }

    /**
     * 透传APDU指令
     */
    public final String transmitApdu(String APDU) {
        String res;
        try {
            // Synchronous remote call with no wait on lock; any exception, including a null
            // service, becomes "-90".
            res = service.onText(APDU);
        } catch (Exception e) {
            SdcLogger.error("SDCHelper", "transmitAPDU err", e);
            res = "-90";
        }
        return res;
    }

    /**
     * 写卡
     */
    public final int writeUniCard(final String serialPortNumber, final String macAddress) {
        // errorCode is preset to -80, and onMessage's code replaces it if it arrives within 10 s.
        errorCode = -80;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    service.registerCallbackWithParams(SmartCardHelper.this, serialPortNumber, macAddress);
                } catch (Exception e) {
                    SdcLogger.error("SDCHelper", "writeUniCard err", e);
                    errorCode = -1;
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            }
        }).start();
        synchronized (lock) {
            try {
                lock.wait(10 * 1000);
            } catch (Exception e) {
                lock.notify();
            }
            return errorCode;
        }
    }

    /**
     * 读取卡状态
     */
    public final String readCardStatus() {
        // Codes are strings here: "-80" on timeout, "-1" if the remote call throws, "-90" for
        // blank text from onText.
        certStatus = "-80";
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    service.detachCallback(SmartCardHelper.this);
                } catch (Exception e) {
                    certStatus = "-1";
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            }
        }).start();
        synchronized (lock) {
            try {
                lock.wait(1500);
            } catch (Exception e) {
                lock.notify();
            }
            return certStatus;
        }
    }

    /**
     * 卡上电
     */
    public final int powerOnCard() {
        int res;
        try {
            // Synchronous call. A null service or a remote exception gives -90, unlike the -1 used
            // by the threaded calls.
            res = service.getStatusCode();
        } catch (Exception e) {
            SdcLogger.error("SDCHelper", "cardPowerOn err", e);
            res = -90;
        }
        return res;
    }

    /**
     * 获取设备状态
     */
    public final String getDeviceStatus() {
        // The result comes back through onLog. A log line sent for any reason while this waits
        // becomes the status.
        deviceStatus = "-80";
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    service.attachCallback(SmartCardHelper.this);
                } catch (Exception e) {
                    SdcLogger.error("SDCHelper", "getDeviceStatus err", e);
                    deviceStatus = "-1";
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            }
        }).start();
        synchronized (lock) {
            try {
                lock.wait(1500);
            } catch (Exception e) {
                lock.notify();
            }
            return deviceStatus;
        }
    }

    /**
     * 读取证书DN
     */
    public final String readCertDn() {
        // The result comes back through onData, within 1.5 s, or "-80" remains.
        certDn = "-80";
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    service.addCallback(SmartCardHelper.this);
                } catch (Exception e) {
                    SdcLogger.error("SDCHelper", "readCertDN err", e);
                    certDn = "-1";
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            }
        }).start();
        synchronized (lock) {
            try {
                lock.wait(1500);
            } catch (Exception e) {
                lock.notify();
            }
            return certDn;
        }
    }

    /**
     * 打开电子锁
     */
    public final int openElectronicLock(final int time, final String openTime, final String serialPortNumber, final String macAddress) {
        // time is in seconds and is multiplied by 1000 before the call, e.g. time 3 sends 3000.
        // The caller still waits only 2 s, whatever time is.
        openLockResult = -80;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    service.dispenseCard(time * 1000, openTime, serialPortNumber, macAddress, SmartCardHelper.this);
                } catch (Exception e) {
                    SdcLogger.error("SDCHelper", "openElectronicLock err", e);
                    openLockResult = -1;
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            }
        }).start();
        synchronized (lock) {
            try {
                lock.wait(2000);
            } catch (Exception e) {
                lock.notify();
            }
            return openLockResult;
        }
    }

    /**
     * 通过SAM读证
     */
    public final String readCertBySam() {
        // Preset is the bare string "-80", not a JSON object as in readCert, so callers see
        // different timeout formats.
        jsonResult = "-80";
        // Set before the thread starts, because onEvent reads the flag when the reply arrives. A
        // readCert started meanwhile would reset it to false.
        convertPicture = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The wait below is 100 ms longer than the 5000 passed to the service.
                    service.unsubscribe(5 * 1000, SmartCardHelper.this);
                } catch (Exception e) {
                    SdcLogger.error("SDCHelper", "readCertBySAM err", e);
                    // A failed call still yields a JSON object, {"result":-1}, even though the
                    // timeout value is the bare "-80".
                    setResultCode(-1);
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            }
        }).start();
        synchronized (lock) {
            try {
                //最多等待5.1秒
                lock.wait(5100);
            } catch (Exception e) {
                lock.notify();
            }
            return jsonResult;
        }
    }
}
