/*
 * Cordova plugin that reads one ID card per 'identity' call and returns its fields to JavaScript
 * as JSON. execute stores a wrapped callback, resets the reader, creates an IDCardReaderThread
 * that reports through mHandler, and opens it, then returns at once. The handler reacts to the
 * reader's messages: when a card is found it starts a read, while a read runs it starts a polling
 * thread, and when the card is read it builds the JSON, sends it and closes the reader. The
 * callback and reader fields are shared by execute, the handler and MyTimer, so reader messages
 * must only arrive after execute has set them.
 */
package org.apache.cordova.identity;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.renletro.work.identityreclib.DeviceConnectManager;
import com.renletro.work.identityreclib.IDCardReaderThread;
import com.synjones.idcard.IDCard;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class IDRecPlugin extends CordovaPlugin {
    /**
     * Replaced on every 'identity' call, so the handler always answers the most recent caller.
     */
    private CustomCallbackContext callbackContext;
    private IDCardReaderThread idCardReaderThread;
    /**
     * Posted by MyTimer while a read is in progress; handleMessage has no case for it, so it falls
     * through to default.
     */
    final int UPDATE_READER_STATUS = 0x00000040;

    /**
     * A Handler built with no Looper argument binds to the looper of the thread that constructs
     * this plugin, and the reader's messages are handled on that thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DeviceConnectManager.getInstance().getDevName();
            switch (msg.what) {
                case IDCardReaderThread.CARD_FOUND:
                    // start reading if the reader is idle
                    if (!idCardReaderThread.isReading()) {
                        Log.e("111111111", "readinfo");
                        idCardReaderThread.read();
                    }
                    break;
                case IDCardReaderThread.READING:
                    // poll the reading status while a read is in progress
                    new MyTimer().start();
                    break;
                case IDCardReaderThread.CARD_READ:
                    // msg.obj is cast to IDCard; if it is null, no fields are added and the empty
                    // JSON object is still reported as success below.
                    IDCard idcard = (IDCard) msg.obj;

                        // 身份证基础信息
                    JSONObject jsonObject = new JSONObject();
                    if (idcard != null) {
                        try {
                            jsonObject.put("name",idcard.getName());
                            jsonObject.put("sex", idcard.getSex());
                            jsonObject.put("nation", idcard.getNation());
                            jsonObject.put("birthday", idcard.getBirthday());
                            jsonObject.put("address", idcard.getAddress());
                            jsonObject.put("idcardno", idcard.getIDCardNo());
                            jsonObject.put("grantdept", idcard.getGrantDept());
                            // Validity is joined as begin-end, so begin B and end E give "B-E".
                            jsonObject.put("userlife", idcard.getUserLifBebinWithPoint() + "-"
                                    + idcard.getUserLifEndWithPoint());
                            // Fingerprint description and appended address are joined with a
                            // comma; a null part becomes the text "null" through string
                            // concatenation.
                            jsonObject.put("appendmsg", idcard.getFpDescription() + ","
                                    + idcard.getAppendAddress());
                            jsonObject.put("img", idcard.getPhotoBase64String(idcard.getPhoto(),
                                    idcard.getName()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // On a JSON failure the callback is released (keepCallback false), and
                            // the return skips the toast, the success call, close and
                            // super.handleMessage.
                            callbackContext.error("识别错误，请稍后重试！", false);
                            return;
                        }
                    }
                    Toast.makeText(cordova.getActivity(), "身份识别成功！", Toast.LENGTH_SHORT).show();
                    // keepCallback true leaves the JavaScript callback registered after this
                    // result.
                    callbackContext.success(jsonObject, true);
                    // The reader is closed after one successful read; reading another card needs a
                    // new execute call.
                    idCardReaderThread.close();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Cordova plugin execution entry point. This plugin only has one action identifier: 'identity'.
     * 
     * @param action        The action identifier to identify actions that should be executed.
     * @param args          Args array passed from JavaScript.
     * @param callbackContext       CallbackContext Object used to create a CustomCallbackContext object.
     * @return particular plugin action result.
     */
    @Override
    public boolean execute(String action, CordovaArgs args, final CallbackContext callbackContext) 
            throws JSONException {
        //action identifier, only accept 'identity' actions
        if (action.equals("identity")) {
            // Wrapping lets the handler send results later with an explicit keepCallback flag.
            this.callbackContext = CustomCallbackContext.newInstance(callbackContext);

            // Order matters: the reader is reset, then the thread is created and given the
            // activity and this handler before open, so its messages have a target.
            DeviceConnectManager.getInstance().resetReader(3);
            idCardReaderThread = new IDCardReaderThread();
            idCardReaderThread.setActivityAndHandler(cordova.getActivity(), mHandler);
            idCardReaderThread.open(null);
            Toast.makeText(cordova.getActivity(), "请将身份证放入识别区域", Toast.LENGTH_SHORT).show();

            // Returns true right away; card data arrives later through the handler and
            // callbackContext.
            return true;
        }

        //failed to recognize this action, returns false.
        return false;
    }

    /**
     * This method releases native resources.
     */
    @Override
    public void onDestroy() {
        // Null until execute has run at least once.
        if (idCardReaderThread != null) {
            idCardReaderThread.close();
        }
        super.onDestroy();
    }

    /**
     * Polls every 500 ms while the reader reports that it is reading, posting a status message
     * each time, and ends on the first check that finds it idle. A new instance starts on each
     * READING message.
     */
    class MyTimer extends Thread {
        @Override
        public void run() {
            while (true) {
                if (idCardReaderThread.isReading()) {
                    mHandler.obtainMessage(UPDATE_READER_STATUS).sendToTarget();
                } else {
                    break;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // An interrupt only cuts one sleep short; the loop keeps running until reading
                    // stops.
                    e.printStackTrace();
                }
            }
        }
    }
}
