/*
 * Cordova plugin that sends an ID card photo to the Baidu OCR SDK and passes the SDK's JSON result
 * back to JavaScript. The number of recognition requests on the device is capped by a counter kept
 * in a text file. initialize starts an asynchronous access-token request with an API key and
 * secret. Its outcome is stored in initRes, and readInfo checks it before each call. Every
 * accepted request increments the stored counter, and a count above max is refused.
 */
package com.renletro.cordova.baiduocridcard;

import android.app.Activity;
import android.util.Log;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.sdk.model.IDCardParams;
import com.baidu.ocr.sdk.model.IDCardResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class BaiduOCRIdCardPlugin extends CordovaPlugin {

    private static final String TAG = "BaiduOCRIdCardPlugin";
    private static final String READINFO = "readInfo";
    private Activity activity;
    private CallbackContext mcallbackContext;
    /**
     * Stays empty until the token callback arrives, so a readInfo made before then fails with an
     * empty error message. "0" means the token is ready; any other value is the error text.
     */
    private String initRes = "";
    /**
     * Because the check is time > max, counts 0 through 50 are accepted, which allows 51 requests.
     * A read failure returns max itself and therefore still lets one more request through.
     */
    int max = 50;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.activity = cordova.getActivity();

        initAccessTokenWithAkSk();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.e(TAG, "execute:" + action);
        Log.e(TAG, "args:" + args);

        if (READINFO.equals(action)) {
            int time = loadTimesFile();
            if (time > max) {
                callbackContext.error("已满");
            } else if (!initRes.equals("0")) {
                callbackContext.error(initRes);
            } else {
                mcallbackContext = callbackContext;

                int flag = (Integer) args.get(0);
                String imgpath = args.get(1).toString().replace("file://","");
                IDCardParams param = new IDCardParams();
                param.setImageFile(new File(imgpath));
                if (flag == 0) {
                    // 设置身份证正反面
                    param.setIdCardSide("front");//正面
                } else {
                    // 设置身份证正反面
                    param.setIdCardSide("back");//反面
                }


                // The request is asynchronous. Its result goes to whichever context the most
                // recent readInfo stored in mcallbackContext.
                OCR.getInstance(activity).recognizeIDCard(param, new OnResultListener<IDCardResult>() {
                    @Override
                    public void onResult(IDCardResult result2) {
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result2.getJsonRes());
                        // Keeping the callback open lets the same JavaScript callback receive
                        // further results.
                        pluginResult.setKeepCallback(true);
                        mcallbackContext.sendPluginResult(pluginResult);


                    }

                    @Override
                    public void onError(OCRError error) {
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, error.getMessage());
                        pluginResult.setKeepCallback(true);
                        mcallbackContext.sendPluginResult(pluginResult);
                    }
                });

                // The counter is raised when the request is sent, not when it succeeds, so failed
                // recognitions also count toward max.
                time++;
                saveTimesFile(time);
            }

        }

        return true;
    }


    private void initAccessTokenWithAkSk() {
        // The token callbacks only set initRes, and readInfo reads it later.
        OCR.getInstance(activity).initAccessTokenWithAkSk(
                new OnResultListener<AccessToken>() {
                    @Override
                    public void onResult(AccessToken result) {
                        Log.i(TAG, "initAccessTokenWithAkSk scc");
                        initRes = "0";
                    }

                    @Override
                    public void onError(OCRError error) {
                        Log.i(TAG, "initAccessTokenWithAkSk err");
                        error.printStackTrace();
                        initRes = "AK，SK方式获取token失败:" + error.getMessage();
                    }

                },
                activity.getApplicationContext(),
                "YOUR_OCR_API_KEY",
                "YOUR_OCR_SECRET_KEY");
    }

    /**
     * 读取已识别次数
     *
     * @return 已识别次数
     */
    public int loadTimesFile() {
        // Joins all lines of the counter file and parses them as an int. A missing file is created
        // and counts as 0, and an empty file also gives 0. Unreadable or non-numeric content
        // returns max, which blocks further requests once the next count passes max.
        Log.i(TAG, "loadTimesFile");
        try {

            StringBuilder stringBuilder = new StringBuilder();// 定义结果
            File useridTextFile = new File("/sdcard/.ocrid.txt");
            if (!useridTextFile.exists()) {
                Log.e(TAG, "loadTimesFile file not found");
                useridTextFile.createNewFile();
                return 0;
            } else {
                InputStream instream = new FileInputStream(useridTextFile);

                if (instream != null) {
                    InputStreamReader inputreader = new InputStreamReader(instream);
                    BufferedReader buffreader = new BufferedReader(inputreader);
                    String line;
                    while ((line = buffreader.readLine()) != null) {
                        stringBuilder.append(line);
                    }

                    instream.close();// 关闭输入流
                    Log.i(TAG, "loadTimesFile load file done");
                }
                String exfileInfo = stringBuilder.toString().replace("\n", "");
                if (exfileInfo != null && !exfileInfo.equals("")) {

                    int times = Integer.valueOf(exfileInfo);
                    return times;
                } else {
                    Log.e(TAG, "loadUserFileInfo err data is null");
                    return 0;
                }
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "文件不存在", e);
            return max;
        } catch (Exception e) {
            Log.e(TAG, "读取数据异常", e);
            return max;
        }

    }

    /**
     * 写入文件
     *
     * @param info
     */
    public void saveTimesFile(int info) {
        // Overwrites the whole file with the count as decimal UTF-8 text. Failures are only
        // logged, so the stored count then stays at its old value.
        Log.i(TAG, "saveUserFileInfo");
        try {
            File useridTextFile = new File("/sdcard/.ocrid.txt");
            if (!useridTextFile.exists()) {
                useridTextFile.createNewFile();
            }
            FileOutputStream fileOutputStream = new FileOutputStream(useridTextFile);
            fileOutputStream.write((info + "").getBytes("UTF-8"));  //写入的方式，写入到文件里面
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "文件不存在", e);
        } catch (Exception e) {
            Log.e(TAG, "写入数据异常", e);
        }
    }

}
