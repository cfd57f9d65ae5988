/*
 * Connects a Cordova web page to an NFC identity-card reader. initialize builds two reader objects
 * on a background thread, using connection details from ReaderManagerService, and execute joins
 * that thread before it handles any action. "openNfc" turns on tag listening through one of the
 * two readers and waits up to millis on checkTime. A discovered tag, or a finished read, clears
 * isCheckTime, and the waiter then reports success; if nothing clears it, the waiter closes the
 * readers and reports an error. Card data comes back as messages to uiHandler on the main looper
 * and goes out as kept results on the callback stored by "init".
 */
package com.renletro.cordova.nfc;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.reader.ManagerInfo;
import com.renletro.reader.ReaderManagerService;

import com.renletro.cordova.rwcard.Base64;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sunrise.jiebaopos.JBPOSCardReader;
import sunrise.nfc.SRnfcCardReader;

public class NFCReaderPlugin extends CordovaPlugin {

    private static final String TAG = NFCReaderPlugin.class.getSimpleName();

    /**
     * Callback stored by the "init" action; readCardSuccess and readCardFail send every card
     * result here with keep-callback set, so results reach the page only after "init" has run.
     */
    private CallbackContext mCallbackContext;

    private SRnfcCardReader mSRnfcCardReader;

    /**
     * Built once by initCallback and passed to whichever reader openReader turns on; it stays null
     * when the platform lacks the reader-callback class.
     */
    NfcAdapter.ReaderCallback readerCallback;

    private JBPOSCardReader jbposCardReader;

    private static final String OPEN_NFC = "openNfc";
    private static final String CLOSE_NFC = "closeNfc";

    /**
     * Tag wait in milliseconds, taken from the first "openNfc" argument in seconds; a null or zero
     * argument keeps the earlier value, and the starting 0 makes Object.wait wait with no timeout.
     */
    private long millis = 0;

    /**
     * Replaced by each "openNfc" call, so an older waiter that ends later reports on the newest
     * caller's callback.
     */
    private CallbackContext startReadCallback;
    private boolean isReading = false;
    private boolean isOpening = false;
    private boolean isJBPos = false;

    /**
     * True while an "openNfc" wait is pending; anything that sets it false before the wait ends
     * turns the outcome into success.
     */
    private boolean isCheckTime = false;
    private Object checkTime = new Object();
    /** Builds the readers; each call waits for it, so none finds them missing. */
    private Thread readerSetup;

    /**
     * NfcAdapter.ReaderCallback exists only from API level 19, so the catch leaves readerCallback
     * null on older platforms instead of failing plugin setup.
     */
    private void initCallback() {//回调，用来处理返回到nfc的数据，上层调用读取nfc之前需要先初始化回调
        try {
            readerCallback = new NfcAdapter.ReaderCallback() {
                @Override
                public void onTagDiscovered(final Tag tag) {
                    // Wakes the openNfc waiter with isCheckTime false, so the caller gets success
                    // once a tag is seen, before the card itself is read.
                    isReading = true;
                    synchronized (checkTime) {
                        isCheckTime = false;
                        checkTime.notify();
                    }
                    // Reading runs on Cordova's thread pool so the NFC callback returns at once;
                    // the readers report the outcome later through uiHandler messages.
                    cordova.getThreadPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            if (tag != null) {
                                if (mSRnfcCardReader.isNFC(tag)) {
                                    mSRnfcCardReader.readIDCard();
                                } else {
                                    Log.e(TAG, "");
                                }
                            } else {
                                // A null tag is handled only when openReader took the second
                                // reader's branch.
                                if (isJBPos) {
                                    jbposCardReader.readCardWithIntent();
                                }
                            }
                        }
                    });
                }
            };
        } catch (NoClassDefFoundError e) {
            Log.e(TAG, "android version too low, can not use nfc");
        }
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        // Pausing the activity stops listening on both readers, so the page must call "openNfc"
        // again after resume.
        closeReader();
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        final Activity myActivity = cordova.getActivity();
        initCallback();
        // Both readers post their results to uiHandler; if a reader class cannot be loaded the
        // error is printed and the reader fields stay null.
        readerSetup = new Thread() {
            @Override
            public void run() {
                super.run();
                ManagerInfo info = ReaderManagerService.getManager().getManagerInfo();
                try {
                    mSRnfcCardReader = new SRnfcCardReader(uiHandler, myActivity,
                            info.host(), info.port(),
                            info.accessAccount(),
                            info.accessPassword(),
                            info.key());
                    jbposCardReader = new JBPOSCardReader(uiHandler, myActivity,
                            info.host(), info.port(),
                            info.accessAccount(),
                            info.accessPassword(),
                            info.key());
                } catch (NoClassDefFoundError e) {
                    e.printStackTrace();
                }
            }
        };
        readerSetup.start();

        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Log.e(TAG, "execute:" + action);
        Log.e(TAG, "args:" + args);
        try {
            // Blocks the calling thread until reader setup ends; after the first time the join
            // returns at once.
            readerSetup.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if ("init".equals(action)) {
            mCallbackContext = callbackContext;
        } else if ("getRegisterCode".equals(action)) {
            callbackContext.success(mSRnfcCardReader.getRegisterCode(args.getString(0)));
        } else if ("setIdentity".equals(action)) {
            // A null identity clears it and answers "-1"; any string is passed on and answered
            // with "0".
            if (args.isNull(0)) {
                mSRnfcCardReader.setIdentity(null);
                callbackContext.success("-1");
            } else {
                mSRnfcCardReader.setIdentity(args.getString(0));
                callbackContext.success("0");
            }
        } else if (OPEN_NFC.equals(action)) {
            // Example: an argument of 30 sets millis to 30000; 0 or null leaves the previous
            // timeout in place.
            if(args.isNull(0) || args.getInt(0) == 0)
                ;
            else
                millis = args.getInt(0) * 1000;
            // Set before either thread starts, so a tag found right after the reader opens can
            // still clear it.
            isCheckTime = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The waiter holds checkTime while it starts the opener thread and until wait
                    // releases the lock; onTagDiscovered needs the same lock to notify, so its
                    // notify cannot arrive before this wait has begun.
                    synchronized (checkTime) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                startReadCallback = callbackContext;
                                openReader();
                            }
                        }).start();
                        try {
                            checkTime.wait(millis);
                            // Still true after the wait means nothing cleared it within millis, so
                            // both readers are closed and -1 goes to the error callback; otherwise
                            // success is sent with no payload.
                            if (isCheckTime) {
                                closeReader();
                                startReadCallback.error(-1);
                            } else {
                                startReadCallback.success();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        } else if (CLOSE_NFC.equals(action)) {
            closeReader();
        }
        // Returns true for every action, unknown ones included, and sends those no answer.
        return true;
    }

    /**
     * Picks a reader by comparing Build.MODEL; only the else branch sets isJBPos, which
     * onTagDiscovered checks for null tags.
     */
    private void openReader() {
        isOpening = true;
        try {
            if (!Build.MODEL.toString().equalsIgnoreCase("") &&
                    !Build.MODEL.toString().equalsIgnoreCase("")) {
                mSRnfcCardReader.EnableSystemNFCMessage(readerCallback);
            }
            else {
                jbposCardReader.openReader(readerCallback);
                isJBPos = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "开启NFC监听失败");
        }
    }

    /**
     * Turns off both readers whichever one was opened; one try covers both calls, so an exception
     * from the first skips the second.
     */
    private void closeReader() {

        try {
            isReading = false;
            isOpening = false;
            mSRnfcCardReader.DisableSystemNFCMessage();
            jbposCardReader.closedReader();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends nothing, and leaves isCheckTime unchanged, when cardInfo or its avatar is null; any
     * exception while building the JSON is sent as an ERROR result of -2.
     */
    protected void readCardSuccess(IdentityCardZ cardInfo) {

        JSONObject jsonObject = new JSONObject();
        if (cardInfo != null && cardInfo.avatar != null) {
            try {
                //读到有效数据才触发成功回调
                if (cardInfo.ethnicity.contains("")) {
                    cardInfo.ethnicity = cardInfo.ethnicity.replace("", "");
                }
                if (cardInfo.birth.contains("")) {
                    cardInfo.birth = cardInfo.birth.replace("", "");
                }
                jsonObject.put("result", 0);
                jsonObject.put("name", cardInfo.name);
                // sexcode and nationcode carry the same text as the gender and nation fields; no
                // code lookup happens here.
                jsonObject.put("sexcode", cardInfo.gender);
                jsonObject.put("", cardInfo.gender);
                jsonObject.put("nationcode", cardInfo.ethnicity);
                jsonObject.put("nation", cardInfo.ethnicity);
                jsonObject.put("born", cardInfo.birth);
                jsonObject.put("address", cardInfo.address);
                jsonObject.put("cardno", cardInfo.cardNo);
                jsonObject.put("issuedat", cardInfo.authority);
                // The validity period is split on '-': "A-B" gives effecteddate "A" and
                // expireddate "B"; a period without '-' throws on date[1] and ends in the -2 error
                // result.
                String[] date = cardInfo.period.split("-");
                jsonObject.put("effecteddate", date[0]);
                jsonObject.put("expireddate", date[1]);
                jsonObject.put("picture", Base64.encodeBytes(cardInfo.avatar));
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject.toString());
                // Keeping the callback lets the single "init" callback receive the result of every
                // later read.
                pluginResult.setKeepCallback(true);
                mCallbackContext.sendPluginResult(pluginResult);
            } catch (Exception e) {
                e.printStackTrace();
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, -2);
                pluginResult.setKeepCallback(true);
                mCallbackContext.sendPluginResult(pluginResult);
            } finally {
                isCheckTime =false;
            }
        }
    }


    /**
     * Dispatches on msg.arg1. For 0, msg.obj carries an IdentityCardZ; for -11, msg.what becomes
     * the reported result code. Any other arg1 is ignored. The Handler runs on the main looper, so
     * results are sent from the main thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
                case 0:
                    // Closes the readers before reporting, so each "openNfc" yields at most one
                    // card read.
                    closeReader();
                    readCardSuccess((IdentityCardZ) msg.obj);
                    break;
                case -11://超时
                    isCheckTime = false;
                    closeReader();
                    readCardFail(msg.what);
                    break;
            }
        }
    };

    /**
     * A failure still goes out with OK status and a JSON result code, for example {"result":5}
     * when msg.what is 5; an ERROR -2 result is sent only if building that JSON throws.
     */
    private void readCardFail(int resultCode) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("result", resultCode);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject.toString());
            pluginResult.setKeepCallback(true);
            mCallbackContext.sendPluginResult(pluginResult);
        } catch (Exception e) {
            e.printStackTrace();
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, -2);
            pluginResult.setKeepCallback(true);
            mCallbackContext.sendPluginResult(pluginResult);
        } finally{
            isCheckTime = false;
        }
    }

    @Override
    public void onDestroy() {
        // Stops the ReaderManagerService server when the plugin is destroyed.
        ReaderManagerService.stopServer();
        super.onDestroy();
    }
}
