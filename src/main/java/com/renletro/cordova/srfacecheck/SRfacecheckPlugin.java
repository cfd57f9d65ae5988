/*
 * Exposes face capture, liveness and face-to-ID comparison to a Cordova web page. execute hands
 * each action to Cordova's thread pool and replies later: auth answers directly, check and
 * catchFace start a camera activity whose outcome arrives in onActivityResult keyed by request
 * code, and catchFaceAndCheck opens the liveness screen through Bulider, whose callback replies.
 * The pending callback and the catchAndCheck flag live in fields, so a new call replaces the
 * stored callback before the old one is answered. initialize must run first, since it sets the
 * activity and the shared image folder.
 */
package com.renletro.cordova.srfacecheck;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import cn.lansatec.libproject.Bulider;
import cn.lansatec.libproject.LiveActivity;
import cn.lansatec.libproject.callback.FrontLiveCallback;
import cn.lansatec.libproject.callback.ResultCallBack;
import cn.lansatec.libproject.util.Base64Util;
import cn.lansatec.libproject.util.FileUtil;

import com.renletro.integrationterminallibrary.instances.ArCamera;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class SRfacecheckPlugin extends CordovaPlugin {
    private static final String TAG = SRfacecheckPlugin.class.getSimpleName();
    /**
     * Request codes that onActivityResult switches on to tell a CameraActivity result
     * (CHECK_REQUEST) from a CatchFaceActivity one (CATCH_REQUEST).
     */
    private static final int CATCH_REQUEST = 0x65;
    private static final int CHECK_REQUEST = 0x6f;
    private static final int YUNC_CHECK_REQUEST = 0x70;

    /**
     * Action names compared with the string the JavaScript side passes to execute.
     */
    private static final String CHECK = "check";
    private static final String AUTH = "auth";
    private static final String CATCHFACE = "catchFace";
    private static final String CATCHFACEANDCHECK = "catchFaceAndCheck";//抓取人脸并live
    /**
     * Set by catchFaceAndCheck and cleared by check and catchFace, so only the combined flow
     * returns faceDataTemp instead of the image CameraActivity produced.
     */
    private boolean catchAndCheck = false;

    private Activity activity;
    /**
     * Callback of the current asynchronous request; onActivityResult and the liveness callback
     * reply through it, and each check, catchFace or catchFaceAndCheck call overwrites it.
     */
    private CallbackContext mcallbackContext;
    /**
     * Base64 face image kept from a CATCH_REQUEST result while catchAndCheck is set, so the later
     * CHECK_REQUEST success can return it.
     */
    private String faceDataTemp = "";
    /**
     * Built once in initialize and handed to the liveness library both through the static Bulider
     * field and through setPublicFilePath.
     */
    private String publicFilePath;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmm");

    /**
     * Liveness settings passed to setLives and setLiveTime in startLive; being static, every
     * plugin instance uses the same values.
     */
    private static int liveCount = 2;
    private static int liveLevel = 2;
    private static int liveTime = 15;
    /**
     * Passed to Bulider.setLicence each time startLive runs; public and static, so it can be set
     * from outside the class before catchFaceAndCheck.
     */
    public static String licence = "YOUR_LICENCE";

    /**
     * Runs before any execute call: stores the host activity, asks for camera permission and
     * creates the image folder.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.activity = cordova.getActivity();
        //动态申请相机权限
        if (Build.VERSION.SDK_INT >= 6.0) {
            // The camera activities started later by check and catchFace need this permission.
            RequestPermissionUtil.request(activity, new String[]{"android.permission.CAMERA"});
        }

        // Path is the external storage root, a fixed folder, then a ten-character yyMMddHHmm stamp
        // of the current time, so a start in a later minute gets a new folder.
        publicFilePath = new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath())
                .append(File.separator)
                .append("lansatec")
                .append(File.separator)
                .append(sdf.format(new Date()))
                .toString();
        FileUtil.mkDir(publicFilePath);
        // Set on the static field so the liveness library sees the same folder that startLive
        // passes again.
        Bulider.publicFilePath = publicFilePath;
    }

    /**
     * Always returns true at once; the action runs on Cordova's thread pool and its answer reaches
     * callbackContext later, so the JavaScript side must wait on the callback.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Log.e(TAG, "execute:" + action);
        Log.e(TAG, "args:" + args);

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                if (CHECK.equals(action)) {
                    catchAndCheck = false;
                    mcallbackContext = callbackContext;
                    // init must return 1 before CameraActivity opens; any other value ends the
                    // call with error code -5.
                    int res = ArCamera.getInstance().init(activity);
                    if (res == 1) {
                        Log.i(TAG, "初始化成功");
                        Intent intent = new Intent(activity, CameraActivity.class);
                        // Passing this plugin makes Cordova route the activity's result to
                        // onActivityResult with CHECK_REQUEST.
                        cordova.startActivityForResult(SRfacecheckPlugin.this, intent, CHECK_REQUEST);
                    } else {
                        Log.e(TAG, "初始化失败");
                        callbackContext.error(-5);
                    }
                } else if (AUTH.equals(action)) {
                    // Needs at least two arguments, the face image and the ID image as Base64
                    // strings; fewer gives the empty-parameter error.
                    if (null!=args&&args.length()>1) {
                        int res = ArCamera.getInstance().init(activity);
                        if (res == 1) {
                            Log.i(TAG, "初始化成功");
                            try {
                                // A non-string argument throws ClassCastException and malformed
                                // Base64 throws IllegalArgumentException, both reported with their
                                // message by the generic catch; a JSONException from get gets the
                                // empty-parameter text.
                                String faceBase64 = (String) args.get(0);
                                String identityBase64 = (String) args.get(1);
                                Bitmap face = base64ToBitmap(faceBase64);
                                Bitmap identity = base64ToBitmap(identityBase64);

                                // The score goes back as a decimal string, for example 0.87
                                // becomes "0.87".
                                double score = ArCamera.getInstance().idAuth(face, identity);
                                Log.e(TAG, score + "");
                                callbackContext.success(String.valueOf(score));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                callbackContext.error("参数为空");
                            } catch (Exception e) {
                                e.printStackTrace();
                                callbackContext.error(e.getMessage());
                            }
                        } else {
                            Log.e(TAG, "初始化失败");
                            callbackContext.error("初始化失败");
                        }
                    } else {
                        callbackContext.error("参数为空");
                    }
                } else if (CATCHFACE.equals(action)) {
                    // With the flag cleared, a CATCH_REQUEST success replies with the captured
                    // image instead of moving on to CameraActivity.
                    catchAndCheck = false;
                    mcallbackContext = callbackContext;
                    int res = ArCamera.getInstance().init(activity);
                    if (res == 1) {
                        Log.i(TAG, "初始化成功");
                        Intent intent = new Intent(activity, CatchFaceActivity.class);
                        cordova.startActivityForResult(SRfacecheckPlugin.this, intent, CATCH_REQUEST);
                    } else {
                        Log.e(TAG, "初始化失败");
                        callbackContext.error(-5);
                    }
                } else if (CATCHFACEANDCHECK.equals(action)) {
                    // Marks the combined flow for onActivityResult; the liveness outcome itself is
                    // sent by the callback set in startLive.
                    catchAndCheck = true;
                    mcallbackContext = callbackContext;
                    startLive();
                }

            }
        });

        return true;
    }

    //页面返回结果
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 100 means the activity put a CheckResultModel under the "img" extra;
        // any other code is sent back as the error value.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CHECK_REQUEST: {
                if (resultCode == 100) {
                    PluginResult pluginResult;
                    Bundle bundle = data.getExtras();
                    CheckResultModel imgModel = (CheckResultModel) bundle.getSerializable("img");
                    // For CameraActivity a model result of 1 is success; any other value is
                    // returned as the error code.
                    if (imgModel.getResult() == 1) {
                        if (catchAndCheck) {
                            pluginResult = new PluginResult(PluginResult.Status.OK, faceDataTemp);
                        } else {
                            Log.e(TAG, imgModel.getImgBase64Str());
                            pluginResult = new PluginResult(PluginResult.Status.OK, imgModel.getImgBase64Str());
                        }
                    } else {
                        pluginResult = new PluginResult(PluginResult.Status.ERROR, imgModel.getResult());
                    }
                    mcallbackContext.sendPluginResult(pluginResult);
                } else {
                    mcallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, resultCode));
                }
                break;
            }
            case CATCH_REQUEST: {
                if (resultCode == 100) {
                    Bundle bundle = data.getExtras();
                    CheckResultModel imgModel = (CheckResultModel) bundle.getSerializable("img");
                    // Here success is a model result of 0, unlike the CHECK_REQUEST branch, which
                    // expects 1.
                    if (imgModel.getResult() == 0) {
                        Log.e(TAG, imgModel.getImgBase64Str());
                        if (catchAndCheck) {
                            Log.i(TAG, "下一步: 活体检测");
                            faceDataTemp = imgModel.getImgBase64Str();
                            // A null or empty captured image ends the combined flow with error -6
                            // and no check is started.
                            if (null == faceDataTemp || faceDataTemp.equals("")) {
                                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, -6);
                                mcallbackContext.sendPluginResult(pluginResult);
                            } else {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                Intent intent = new Intent(activity, CameraActivity.class);
                                // Reuses CHECK_REQUEST, so this second step lands in the branch
                                // above, where catchAndCheck selects faceDataTemp as the reply.
                                cordova.startActivityForResult(SRfacecheckPlugin.this, intent, CHECK_REQUEST);
                            }
                        } else {
                            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, imgModel.getImgBase64Str());
                            mcallbackContext.sendPluginResult(pluginResult);
                        }
                    } else {
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, imgModel.getResult());
                        mcallbackContext.sendPluginResult(pluginResult);
                    }

                } else {
                    mcallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, resultCode));
                }
                break;
            }
        }
    }

    /**
     * Decodes Base64 with default flags, then the bytes as an image; BitmapFactory returns null
     * when the bytes are not a supported image, and that null is passed on to idAuth as is.
     */
    public static Bitmap base64ToBitmap(String imgBase64Str) {
        byte[] bytes = Base64.decode(imgBase64Str, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }


    /**
     * 启动活体检测
     */
    private void startLive() {
        // Liveness action codes handed to setLives together with liveCount and liveLevel.
        ArrayList<Integer> liveList = new ArrayList<>();
        liveList.add(1000);
        liveList.add(1001);
        liveList.add(1004);

        Bulider bulider = new Bulider();
        // Sole reply for catchFaceAndCheck: a pass sends imgData as Base64 with OK, a fail sends
        // error code 9; the other parameters are ignored.
        bulider.setResultCallBack(new ResultCallBack() {
            @Override
            public void result(boolean isPass, boolean isLessDeal, String imagesReturnFlowId, double qualityScore,
                               int compareResultType, byte[] bestImgData, byte[] imgData,
                               HashMap<Integer, byte[]> resultBestImgsDatas) {
                if (isPass) {
                    String result_base64 = Base64Util.encode(imgData);
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result_base64);
                    mcallbackContext.sendPluginResult(pluginResult);
                    Log.e(TAG, result_base64);
                } else {
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, 9);
                    mcallbackContext.sendPluginResult(pluginResult);
                }
            }
        });
        // Selects local rather than server liveness, turns on the library's result page, applies
        // the shared folder and static settings, then opens LiveActivity; the front-live callback
        // is empty, so results arrive only through the ResultCallBack.
        bulider.setLicence(licence)
                .setFrontLiveFace(new FrontLiveCallback() {
                    @Override
                    public void onFrontLivessFinished(byte[] bestImg, String resultBestImgIds,
                                                      byte[] liveImg, String resultLiveImgId,
                                                      byte[] liveFaceImg, boolean isPass) {
                    }

                })
                .isServerLive(false)
                .isResultPage(true)
                .setPublicFilePath(publicFilePath)
                .setLives(liveList, liveCount, true, false, liveLevel)
                .setLiveTime(liveTime)
                .startActivity(activity, LiveActivity.class);
    }

}
