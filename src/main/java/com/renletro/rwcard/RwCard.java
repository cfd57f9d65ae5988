/*
 * Connects a card reader to a remote message server over HTTP. startServer stores the server IP
 * and auth code in the private "rwdata" preferences, then posts a CLIENT_ACCESS request on a
 * background thread. When the reply's head code is "0", a polling thread keeps posting
 * CHECK_MESSAGE requests and hands each non-empty reply to dealCommand. dealCommand runs reader
 * operations (list, connect, disconnect, APDU) and posts each result to the reply endpoint under
 * the server's id. The preferences are the shared state: "ip", "authCode" and "guid" are written
 * first and read by every later request. stopServer ends polling by clearing isRunning.
 */
package com.renletro.rwcard;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.renletro.cordova.rwcard.DeviceListHelper;
import com.renletro.rwcardUtil.GUIDCreator;
import com.renletro.rwcardUtil.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RwCard {

    /**
     * Reader helper from another package with the same simple name. It holds the reader address
     * and performs the list, connect, disconnect, APDU and card-read operations.
     */
    private com.renletro.cordova.rwcard.RwCard mRwCardHelper;
    /**
     * Formats the "time" field of every request head as 14 digits, year down to seconds.
     */
    private SimpleDateFormat mFormatter;
    private Activity activity;
    /**
     * Set true only after a successful access and cleared by stopServer. The polling loop checks
     * it before each request, so clearing it ends polling after the request in flight.
     */
    private boolean isRunning = false;
    /**
     * Each checkCode call increments this, and its loop stops once the counter moves past the
     * value it captured. A newer access therefore retires any older polling thread.
     */
    private volatile int pollGeneration = 0;
    /**
     * isStartedServer and isStoppedServer together let stopServer act only once after each start.
     */
    private boolean isStartedServer = false;
    private boolean isStoppedServer = false;
    /**
     * Prefix joined to each generated GUID before it is stored and sent as a request id.
     */
    private static final String GUID_POSTFIX = "3-";
    private SimpleDateFormat simpleDateFormat;
    private SharedPreferences mSharedPreferences;
    private DeviceListHelper mDeviceListHelper;
    private RWCardLog rwCardLog;
    /**
     * Reader check result passed in through dealConnectResult. connect turns it into the CONNECT
     * reply's code and message.
     */
    private int connectCode;
    /**
     * Set by the saveBTAddress methods; read only by the log line in listCard.
     */
    private String readerName = "";

    /**
     * The helpers are created here, and so is the command log directory under external storage,
     * which sentLog later uploads file by file.
     */
    public RwCard(Activity activity) {
        this.activity = activity;
        mRwCardHelper = new com.renletro.cordova.rwcard.RwCard(activity);
        mFormatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        mSharedPreferences = activity.getSharedPreferences("rwdata",
                Context.MODE_PRIVATE);
        mDeviceListHelper = new DeviceListHelper(activity);
        rwCardLog = RWCardLog.initCmdLog(Environment
                .getExternalStorageDirectory().getAbsolutePath()
                + "/RWCardLog/");
    }

    /*
     * 启动服务器访问
     */
    public void startServer(final String ip, final String authCode,
            final String businessData) {
        // The stored "authCode" value is what businessData is compared against below.
        String businessDataBuffer = mSharedPreferences.getString("authCode", "");

        // onAccessListener is called here and in the next branches without a null check, so it
        // must be set before startServer is called. Empty businessData is answered with -1 at
        // once.
        if (Util.isEmpty(businessData)) {
            onAccessListener.onAccessListening(-1);
        } else if (businessData.equals(businessDataBuffer)) {
            // businessData equal to the stored authCode is answered with 0 without any request, so
            // no polling thread starts on this path.
            onAccessListener.onAccessListening(0);
        } else {
            // A session started earlier is stopped first; clearing isRunning ends its polling
            // loop.
            stopServer();
            rwCardLog.log("StartedServer");
            // IP and auth code go into preferences before the thread starts, because accessPrepare
            // and every later request read them back from there.
            setIpAddress(ip);
            saveAuthCode(authCode);
            if (Util.isNetConnect(activity)) {
                // access blocks on HTTP, so it runs off the caller's thread and reports its
                // outcome through onAccessListener itself.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (access(businessData)) {
                        }
                    }
                }).start();
                // The flags are set as soon as the thread starts, before access has an answer, so
                // stopServer can act even while access is still pending.
                isStartedServer = true;
                isStoppedServer = false;
            } else {
                onAccessListener.onAccessListening(-1);
            }
        }

    }

    /*
     * 设置IP地址
     */
    private void setIpAddress(String ipAddress) {
        rwCardLog.log("IP:" + ipAddress);
        // An empty address is not stored, so the previous "ip" value stays in use. commit writes
        // synchronously.
        if (!Util.isEmpty(ipAddress)) {
            Editor editor = mSharedPreferences.edit();
            editor.putString("ip", ipAddress);
            editor.commit();
        }
    }

    /*
     * 保存身份码
     */
    private void saveAuthCode(String authCodeText) {
        // The auth code is masked in the log; an empty code leaves the earlier stored one in
        // place.
        rwCardLog.log("authCode:******");
        if (!Util.isEmpty(authCodeText)) {
            Editor editor = mSharedPreferences.edit();
            editor.putString("authCode", authCodeText);
            editor.commit();
        }
    }

    /**
     * The callback set up in menegerBluetoothList calls this listener without a null check.
     */
    public void setOnBTListListener(IOnBTListListener listener) {
        this.onBTListListener = listener;
    }

    // 保存蓝牙地址
    public boolean saveBTAddressByName(String name) {
        // Looks the name up through DeviceListHelper. A match passes the device's address to the
        // reader helper and records the name. With no match, the name itself is passed as the
        // address. Example: an unmatched name "R1" results in setAddress("R1") and still returns
        // true. Only an empty name returns false.
        boolean ok = true;
        if (!Util.isEmpty(name)) {
            BluetoothDevice device = mDeviceListHelper
                    .getBluetoothDevicesByName(name);
            if (device != null) {
                String btAddress = device.getAddress();
                mRwCardHelper.setAddress(btAddress);
                this.readerName = name;
                Log.e("DEBUG", this.readerName);
            } else {
                mRwCardHelper.setAddress(name);
            }
        } else {
            ok = false;
        }
        return ok;
    }

    /**
     * Needs both values non-empty. Otherwise it returns false and changes nothing.
     */
    public boolean saveBTAddress(String name, String readerAddress) {
        boolean ok = true;
        if (!Util.isEmpty(readerAddress) && !Util.isEmpty(name)) {
            mRwCardHelper.setAddress(readerAddress);
            this.readerName = name;
        } else {
            ok = false;
        }
        return ok;
    }

    /*
     * 获取蓝牙列表
     */

    public void menegerBluetoothList() {
        // The fresh flag is set before the listener is registered and cleared in the first
        // callback. Only a non-null, non-empty list string is forwarded, so onBTListListener must
        // be set before a result arrives.
        mDeviceListHelper.setIsBluetoothFresh(true);
        mDeviceListHelper
                .setOnBluetoothListener(new DeviceListHelper.OnBluetoothListener() {

                    @Override
                    public void BluetoothListening(String array) {
                        mDeviceListHelper.setIsBluetoothFresh(false);
                        if (array != null && !array.equals("")) {
                            onBTListListener.bTListListening(array);
                        }

                    }

                });

    }

    /*
     * access 接口 服务器访问接口
     */
    private boolean access(String business) {
        // Runs on the startServer thread. Returns true only when the access reply's head code is
        // "0".
        boolean ok = true;
        RequestHttp request = new RequestHttp();
        // accessPrepare runs twice, once for this log and once for the request. Each run stores a
        // new guid, so the id the polling loop sends comes from the second run.
        Log.i("request:", accessPrepare(business).toString());
        String result = request.postMethod(
                mSharedPreferences.getString("ip", ""),
                "!RW/MESSAGE/~java/CmdMessage.access", accessPrepare(business));
        Log.i("result>>>>>", result);
        // isRunning is set before checkCode so the new loop's first condition check passes. A
        // failed access reports -1 and starts no polling.
        if (accessResult(result).equals("0")) {
            if (!Util.isEmpty(onAccessListener)) {
                onAccessListener.onAccessListening(0);
            }
            isRunning = true;
            checkCode();
        } else {
            if (!Util.isEmpty(onAccessListener)) {
                onAccessListener.onAccessListening(-1);
            }
            ok = false;
        }
        return ok;
    }

    /*
     * access 接口请求数据准备
     */
    private JSONObject accessPrepare(String businessData) {
        // Builds {"head": {...}, "body": {...}}. A JSONException is logged and whatever was filled
        // in so far is returned.
        JSONObject jsonHead = new JSONObject();
        JSONObject jsonBody = new JSONObject();
        JSONObject json = new JSONObject();
        // The new guid is committed to preferences here, because checkCode reads "guid" back as
        // the id of every poll.
        String guid = GUID_POSTFIX + GUIDCreator.newGuid();
        Editor editor = mSharedPreferences.edit();
        editor.putString("guid", guid);
        editor.commit();
        try {
            jsonHead.put("time", mFormatter.format(new Date()));
            jsonHead.put("command", "CLIENT_ACCESS");
            jsonHead.put("id", GUID_POSTFIX + guid);
            jsonHead.put("accessCode",
                    mSharedPreferences.getString("authCode", ""));
            jsonHead.put("sync", true);
            // The same fixed key string is also sent in each CHECK_MESSAGE head.
            jsonHead.put(
                    "publicKey",
                    "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC2As/tBFHY30qY+mBInKIh8F2lxW1hOqB+Y2ZMnMfWTUboXBVkL4Ve0V5iLks+m5AIPnH1QFa0RFdmeAY/+6tbCwi70lUbkM6TySdfLNaBjE102cZMNl+UCotDwmQEJ7NbDNHqVLyK/1Nvu1uuhjHFlXaVZolT7NqD793AAs84GQIDAQAB");

            // The body identifies the device by model, OS release and package name. The reader
            // fields and businessData are sent empty.
            jsonBody.put("terminal", android.os.Build.MODEL);
            jsonBody.put("terminalVersion", android.os.Build.VERSION.RELEASE);
            jsonBody.put("appId", activity.getPackageName());
            jsonBody.put("readerSn", "");
            jsonBody.put("readerName", "");
            jsonBody.put("businessData", "");

            json.put("head", jsonHead);
            json.put("body", jsonBody);
        } catch (JSONException e) {
            rwCardLog.log(e.getMessage());
            e.printStackTrace();
        }
        return json;
    }

    /*
     * access 接口返回值的处理 返回值 -1 access失败，0,access成功
     */
    private String accessResult(String result) {
        // Maps the reply to "0" only when head.code reads as "0". An empty reply, bad JSON, a
        // missing head or code, or any other code gives "-1".
        String code;
        if (!Util.isEmpty(result)) {
            try {
                JSONObject jsonResult = new JSONObject(result);
                JSONObject jsonHead = jsonResult.getJSONObject("head");
                if (jsonHead.getString("code").equals("0")) {
                    code = "0";
                } else {
                    code = "-1";
                }
            } catch (JSONException e) {
                code = "-1";
                rwCardLog.log(e.getMessage());
                e.printStackTrace();
            }
        } else {
            code = "-1";
        }

        return code;
    }

    /*
     * 循环向服务器拉取命令
     */
    private void checkCode() {
        // The generation is captured before the thread starts, so this loop ends once stopServer
        // clears isRunning or a later checkCode bumps the counter.
        final int generation = ++pollGeneration;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // There is no pause between iterations. Each request starts as soon as postMethod
                // returns, so postMethod's blocking time sets the poll rate.
                while (isRunning && generation == pollGeneration) {
                    JSONObject jsonHead = new JSONObject();
                    JSONObject jsonBody = new JSONObject();
                    JSONObject json = new JSONObject();

                    try {
                        jsonHead.put("time", mFormatter.format(new Date()));
                        jsonHead.put("command", "CHECK_MESSAGE");
                        // The id is the guid stored by the last accessPrepare, and the accessCode
                        // is the stored auth code.
                        jsonHead.put("id", mSharedPreferences.getString("guid",
                                mSharedPreferences.getString("guid", "")));
                        jsonHead.put(
                                "accessCode",
                                mSharedPreferences.getString("authCode",
                                        mSharedPreferences.getString(
                                                "authCode", "")));
                        jsonHead.put("sync", true);
                        jsonHead.put(
                                "publicKey",
                                "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC2As/tBFHY30qY+mBInKIh8F2lxW1hOqB+Y2ZMnMfWTUboXBVkL4Ve0V5iLks+m5AIPnH1QFa0RFdmeAY/+6tbCwi70lUbkM6TySdfLNaBjE102cZMNl+UCotDwmQEJ7NbDNHqVLyK/1Nvu1uuhjHFlXaVZolT7NqD793AAs84GQIDAQAB");
                    } catch (JSONException e) {
                        rwCardLog.log(e.getMessage());
                        e.printStackTrace();
                    }
                    try {
                        json.put("head", jsonHead);
                        json.put("body", jsonBody);
                    } catch (JSONException e) {
                        rwCardLog.log(e.getMessage());
                        e.printStackTrace();
                    }
                    RequestHttp request = new RequestHttp();
                    String result = request.postMethod(
                            mSharedPreferences.getString("ip", ""),
                            "!RW/MESSAGE/~java/CmdMessage.send", json);
                    // An empty reply is skipped and the loop polls again. dealCommand runs on this
                    // thread, so a slow reader operation delays the next poll.
                    if (!Util.isEmpty(result)) {
                        dealCommand(result);
                    }
                }
            }
        }).start();
    }

    /*
     * 处理服务器发送过来的命令
     */
    private void dealCommand(String res) {
        // A reply without "head" or "body", or without a needed field, throws JSONException; it is
        // logged and that command is dropped. Unknown commands are ignored.
        try {
            JSONObject jsResult = new JSONObject(res);
            JSONObject jsonHead = jsResult.getJSONObject("head");
            JSONObject jsonBody = jsResult.getJSONObject("body");
            // This local shadows the readerName field and stays "" when the body has no "reader"
            // key.
            String readerName = "";
            // The head command field picks the branch and each branch handles one command. The
            // server's head id is passed on so the reply can be matched to it.
            if (jsonHead.getString("command").equals("MESSAGE")) {// 服务器发到APP的信息
                if (!Util.isEmpty(onServerMessageListener)) {
                    onServerMessageListener.serverMessageListening(jsonBody
                            .getString("message"));
                }
            } else if (jsonHead.getString("command").equals("CONNECT")) {// 连接
                                                                         // APP->服务端reply
                final String id = jsonHead.getString("id").toString();
                // CONNECT tells the host and then waits. The reply is sent only when the host
                // calls dealConnectResult. A later CONNECT replaces the callback, so only the
                // newest id is answered.
                if (!Util.isEmpty(onConnectListener)) {
                    onConnectListener.onConnectListening(true);
                }
                setDealConnectListener(new IDealConnectListener() {

                    @Override
                    public void dealConnectListening(boolean deal) {
                        if (deal) {
                            connect(id);
                        }

                    }

                });
            } else if (jsonHead.getString("command").equals("LIST_CARD")) {// 获取设备列表
                listCard(jsonHead.getString("id").toString());
            } else if (jsonHead.getString("command").equals("CONNECT_CARD")) { // 连接读卡设备
                if (jsonBody.has("reader")) {
                    readerName = jsonBody.getString("reader");
                }
                connectCard(readerName, jsonHead.getString("id").toString());
            } else if (jsonHead.getString("command").equals("DISCONNECT_CARD")) {
                // 断开设备连接
                if (jsonBody.has("reader")) {
                    readerName = jsonBody.getString("reader");
                }
                disconnectCard(readerName, jsonHead.getString("id").toString());
            } else if (jsonHead.getString("command").equals("APDU")) { // 向卡传输数据
                // Each entry of the "apdu" array is turned into a string in order; for example
                // ["00A4", 5] becomes {"00A4", "5"}. Without "apdu" the array stays null and the
                // reply body is an empty array.
                String[] apdu = null;
                if (jsonBody.has("apdu")) {
                    JSONArray js = (JSONArray) jsonBody.get("apdu");
                    apdu = new String[js.length()];
                    for (int j = 0; j < js.length(); j++) {
                        apdu[j] = String.valueOf(js.get(j));
                    }
                }
                if (jsonBody.has("reader")) {
                    readerName = jsonBody.getString("reader");
                }
                transmitAPDU(readerName, apdu, jsonHead.getString("id")
                        .toString());
            } else if (jsonHead.getString("command").equals("DISCONNECT")) {
                // 断开连接
                if (!Util.isEmpty(onConnectListener)) {
                    // The host is told about the disconnect before the reply is posted.
                    onConnectListener.onConnectListening(false);
                }
                disconnect(jsonHead.getString("id").toString());
            }
        } catch (JSONException e) {
            rwCardLog.log(e.getMessage());
            e.printStackTrace();
        }
    }

    /*
     * 服务器消息监听回调
     */
    public void setOnServerMessageListener(IOnServerMessageListener listener) {
        this.onServerMessageListener = listener;
    }

    public interface IOnServerMessageListener {
        public void serverMessageListening(String message);
    }

    /**
     * Optional; dealCommand checks it before each call.
     */
    public IOnServerMessageListener onServerMessageListener = null;

    /*
     * 连接命令处理
     */
    private void connect(String id) {
        // Maps connectCode to the reply: 0 gives code 0 with 连接成功, -1 连接卡失败, -2 此卡是成卡, and any
        // other value is sent as is with 连接失败. Example: connectCode 5 gives code 5 with 连接失败.
        JSONObject jsonHead = new JSONObject();
        JSONObject json = new JSONObject();
        try {
            jsonHead.put("time", mFormatter.format(new Date()));
            if (connectCode == 0) {
                jsonHead.put("code", 0);
                jsonHead.put("message", "连接成功");
            } else {
                jsonHead.put("code", connectCode);
                if (connectCode == -1) {
                    jsonHead.put("message", "连接卡失败");
                } else if (connectCode == -2) {
                    jsonHead.put("message", "此卡是成卡");
                } else {
                    jsonHead.put("message", "连接失败");
                }
            }
            jsonHead.put("id", id);
            jsonHead.put("command", "CONNECT");
            jsonHead.put("accessCode",
                    mSharedPreferences.getString("authCode", ""));
        } catch (JSONException e) {
            rwCardLog.log(e.getMessage());
            e.printStackTrace();
        }
        try {
            json.put("head", jsonHead);
            // The body is an empty string, not an object. The server's reply is only logged.
            json.put("body", "");
        } catch (JSONException e) {
            rwCardLog.log(e.getMessage());
            e.printStackTrace();
        }

        RequestHttp request = new RequestHttp();
        Log.i("request:", json.toString());
        String result = request.postMethod(
                mSharedPreferences.getString("ip", ""),
                "!RW/MESSAGE/~java/CmdMessage.reply", json);
        Log.i("result>>>>>", result);
    }

    /*
     * accessCode验证回调接口
     */
    public void setOnAccessListener(IOnAccessListener listener) {
        this.onAccessListener = listener;
    }

    /**
     * Receives 0 when access succeeds or the stored code matches, and -1 otherwise.
     */
    public interface IOnAccessListener {
        public void onAccessListening(int code);
    }

    public IOnAccessListener onAccessListener = null;

    /*
     * 阅读器连接回调检测状态
     */
    public void setOnConnectListener(IOnConnectListener listener) {
        this.onConnectListener = listener;
    }

    /**
     * Receives true on a CONNECT command and false on a DISCONNECT command.
     */
    public interface IOnConnectListener {
        public void onConnectListening(boolean connected);
    }

    public IOnConnectListener onConnectListener = null;

    private void setDealConnectListener(IDealConnectListener listener) {
        this.dealConnectListener = listener;
    }

    private interface IDealConnectListener {
        public void dealConnectListening(boolean deal);
    }

    /**
     * Set by each CONNECT command and fired by dealConnectResult. It is never cleared, so a second
     * dealConnectResult sends the reply again with the same id.
     */
    private IDealConnectListener dealConnectListener = null;

    /*
     * 获取读卡器列表并回复服务器
     */
    private void listCard(String id) {
        // The placeholder array is replaced by the helper's result, which is empty when no reader
        // opens; that case is answered with code -1 below.
        String[] array = new String[1];
        array[0] = "";
        array = mRwCardHelper.listCard();
        // Only the first reader name, or "" for an empty list, goes to the system log.
        Log.i(getClass().getName(), array.length > 0 ? array[0] : "");
        rwCardLog.log("listcard:" + readerName);
        JSONObject jsonHead = new JSONObject();
        try {
            jsonHead.put("time", mFormatter.format(new Date()));
            // A non-empty list gets code 0 with "success"; an empty list gets -1 with "fail".
            if (!Util.isEmpty(array)) {
                jsonHead.put("code", 0);
                jsonHead.put("message", "success");
            } else {
                jsonHead.put("code", -1);
                jsonHead.put("message", "fail");
            }
            jsonHead.put("id", id);
            jsonHead.put("command", "LIST_CARD");
            jsonHead.put("accessCode",
                    mSharedPreferences.getString("authCode", ""));
        } catch (JSONException e) {
            rwCardLog.log(e.getMessage());
            e.printStackTrace();
        }

        // The body lists reader names in the helper's order, one per index.
        JSONArray jsonBody = new JSONArray();
        try {
            for (int i = 0; i < array.length; i++) {
                jsonBody.put(i, array[i]);
            }
        } catch (JSONException e) {
            rwCardLog.log(e.getMessage());
            e.printStackTrace();
        }

        JSONObject json = new JSONObject();
        try {
            json.put("head", jsonHead);
            json.put("body", jsonBody);
        } catch (JSONException e) {
            rwCardLog.log(e.getMessage());
            e.printStackTrace();
        }

        RequestHttp request = new RequestHttp();
        Log.i("request:", json.toString());
        String result = request.postMethod(
                mSharedPreferences.getString("ip", ""),
                "!RW/MESSAGE/~java/CmdMessage.reply", json);
        Log.i("result>>>>>", result.toString());

    }

    /*
     * 连接手机与阅读器
     */

    private void connectCard(String reader, String id) {
        // The helper's result "0" means connected. Any other string is answered with code -1.
        String connectResult = mRwCardHelper.connectCard(reader);
        JSONObject jsonHead = new JSONObject();
        JSONObject json = new JSONObject();
        try {
            jsonHead.put("time", mFormatter.format(new Date()));
            if (connectResult.equals("0")) {
                jsonHead.put("code", 0);
                jsonHead.put("message", "cardOnSuccess");
            } else {
                jsonHead.put("code", -1);
                jsonHead.put("message", "cardOnFail");
            }
            jsonHead.put("id", id);
            jsonHead.put("command", "CONNECT_CARD");
            jsonHead.put("accessCode",
                    mSharedPreferences.getString("authCode", ""));
        } catch (JSONException e) {
            rwCardLog.log(e.getMessage());
            e.printStackTrace();
        }
        try {
            json.put("head", jsonHead);
            // The body echoes the reader name, which is "" when the command named none.
            json.put("body", reader);
        } catch (JSONException e) {
            rwCardLog.log(e.getMessage());
            e.printStackTrace();
        }

        RequestHttp request = new RequestHttp();
        Log.i("request:", json.toString());
        String result = request.postMethod(
                mSharedPreferences.getString("ip", ""),
                "!RW/MESSAGE/~java/CmdMessage.reply", json);
        Log.i("result>>>>>", result.toString());

    }

    /*
     * 断开阅读器与手机的连接
     */

    private void disconnectCard(String reader, String id) {
        // Same mapping as connectCard: "0" gives cardOffSuccess and any other string gives code
        // -1.
        String disConnectResult = mRwCardHelper.disconnectCard(reader);
        JSONObject jsonHead = new JSONObject();
        try {
            jsonHead.put("time", mFormatter.format(new Date()));
            jsonHead.put("id", id);
            if (disConnectResult.equals("0")) {
                jsonHead.put("code", 0);
                jsonHead.put("message", "cardOffSuccess");
            } else {
                jsonHead.put("code", -1);
                jsonHead.put("message", "cardOffFail");
            }
            jsonHead.put("command", "DISCONNECT_CARD");
            jsonHead.put("accessCode",
                    mSharedPreferences.getString("authCode", ""));
        } catch (JSONException e) {
            rwCardLog.log(e.getMessage());
            e.printStackTrace();
        }

        JSONObject json = new JSONObject();
        try {
            json.put("head", jsonHead);
            json.put("body", reader);
        } catch (JSONException e) {
            rwCardLog.log(e.getMessage());
            e.printStackTrace();
        }

        RequestHttp request = new RequestHttp();
        Log.i("request:", json.toString());
        String result = request.postMethod(
                mSharedPreferences.getString("ip", ""),
                "!RW/MESSAGE/~java/CmdMessage.reply", json);
        Log.i("result>>>>>", result.toString());

    }

    /*
     * 向卡传输数据指令
     */

    private void transmitAPDU(String reader, String[] code, String id) {
        // Commands go to the same reader one at a time, and each response lands at the same index
        // as its command. A null or empty command list skips the reader entirely.
        String[] transResult = null;
        if (!Util.isEmpty(code)) {
            transResult = new String[code.length];
            for (int i = 0; i < code.length; i++) {
                transResult[i] = mRwCardHelper.transmitAPDU(reader, code[i]);
                Log.e("transCode", transResult[i]);
            }
        }

        JSONObject jsonHead = new JSONObject();
        try {
            jsonHead.put("time", mFormatter.format(new Date()));
            // The head always reports code 0 "success". Per-command outcomes are only in the body
            // strings.
            jsonHead.put("code", 0);
            jsonHead.put("id", id);
            jsonHead.put("message", "success");
            jsonHead.put("command", "APDU");
            jsonHead.put("accessCode",
                    mSharedPreferences.getString("authCode", ""));
        } catch (JSONException e) {
            rwCardLog.log(e.getMessage());
            e.printStackTrace();
        }

        JSONArray jsonBody = new JSONArray();
        if (transResult != null) {
            for (int k = 0; k < transResult.length; k++) {
                try {
                    jsonBody.put(k, transResult[k]);
                } catch (JSONException e) {
                    rwCardLog.log(e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        JSONObject json = new JSONObject();
        try {
            json.put("head", jsonHead);
            json.put("body", jsonBody);
        } catch (JSONException e) {
            rwCardLog.log(e.getMessage());
            e.printStackTrace();
        }

        RequestHttp request = new RequestHttp();
        Log.i("request:", json.toString());
        String result = request.postMethod(
                mSharedPreferences.getString("ip", ""),
                "!RW/MESSAGE/~java/CmdMessage.reply", json);
        Log.i("result>>>>>", result.toString());

    }

    /**
     * Replies to DISCONNECT with a fixed success head and an empty-string body, without calling
     * the reader helper.
     */
    private void disconnect(String id) {
        JSONObject jsonHead = new JSONObject();
        JSONObject json = new JSONObject();
        try {
            jsonHead.put("time", mFormatter.format(new Date()));
            jsonHead.put("code", 0);
            jsonHead.put("message", "success");
            jsonHead.put("id", id);
            jsonHead.put("command", "DISCONNECT");
            jsonHead.put("accessCode",
                    mSharedPreferences.getString("authCode", ""));
        } catch (JSONException e) {
            rwCardLog.log(e.getMessage());
            e.printStackTrace();
        }
        try {
            json.put("head", jsonHead);
            json.put("body", "");
        } catch (JSONException e) {
            rwCardLog.log(e.getMessage());
            e.printStackTrace();
        }
        RequestHttp request = new RequestHttp();
        Log.i("request:", json.toString());
        String result = request.postMethod(
                mSharedPreferences.getString("ip", ""),
                "!RW/MESSAGE/~java/CmdMessage.reply", json);
        Log.i("result>>>>>", result.toString());
    }

    public void sentLog() {
        JSONObject json = new JSONObject();
        try {
            json.put("busiId", "RWCard");
            json.put("busiType", "log");
        } catch (JSONException e) {
            rwCardLog.log(e.getMessage());
            e.printStackTrace();
        }
        File file = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/RWCardLog/");
        // Each file in the log directory is uploaded in turn. The directory is listed again on
        // every pass and the entry is taken by index. The upload URL is the stored ip with the
        // upload path appended directly.
        if (file.exists()) {
            int length = file.list().length;
            for (int i = 0; i < length; i++) {
                RequestHttp requestHttp = new RequestHttp();
                String fileName = file.list()[i].toString();
                requestHttp
                        .uploadFile(
                                new File(Environment
                                        .getExternalStorageDirectory()
                                        .getAbsolutePath()
                                        + "/RWCardLog/"
                                        + fileName),
                                mSharedPreferences.getString("ip", "")
                                        + "!service/file/~java/Uploader.upload?busiId=RWCard&busiType=log");
            }
        }
    }

    private void readerStatus() {
    }

    public void stopServer() {
        // Acts only when a start has not yet been stopped, so calling it twice or before any start
        // does nothing. Stored ip, auth code and guid stay in preferences.
        if (!isStoppedServer && isStartedServer) {
            isStoppedServer = true;
            isStartedServer = false;
            isRunning = false;
            rwCardLog.log("StopServer");
        }

    }

    /**
     * Reads through the reader helper and logs the result before returning it.
     */
    public String readCardNo() {
        String cardInfo = mRwCardHelper.readCardInfo();
        rwCardLog.log("readCardNo:" + cardInfo);
        return cardInfo;

    }

    /*
     * 处理阅读器检测回调
     */
    public void dealConnectResult(int result) {
        rwCardLog.log("阅读器检测结果:" + result);
        this.connectCode = result;
        if (!Util.isEmpty(dealConnectListener)) {
            dealConnectListener.dealConnectListening(true);
        }
    }

    /**
     * Any exception or error from the helper leaves the result as "".
     */
    public String getBTAddress() {
        String address = "";
        try {
            address = mRwCardHelper.getAddress();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
        }
        return address;
    }

    /**
     * Receives the device list string from the callback registered in menegerBluetoothList.
     */
    public interface IOnBTListListener {
        public void bTListListening(String list);
    }

    public IOnBTListListener onBTListListener = null;

}
