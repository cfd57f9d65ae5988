/*
 * Exposes a terminal's ID-card reader, voice engine, navigation-bar control, app exit and a
 * delayed notice to JavaScript. initialize sets up the ArVoice singleton and a CertReader, then
 * execute dispatches on the action name. Card reads run on new threads, and several actions keep
 * their callbacks open for repeated results. The notice is split into two parts: the "clickNotic"
 * action stores a static callback and a delay, and the public static clickNotic method later
 * reports 0 at once or starts a CountTimer that reports 1 after the delay. onDestroy releases the
 * voice engine.
 */
package com.renletro.cordova.integrationterminal;

import android.app.Activity;
import android.util.Log;

import com.daldero.sunrizetech.srscdlibrary.api.CertReader;
import com.renletro.integrationterminallibrary.instances.ArVoice;
import com.renletro.integrationterminallibrary.interfaces.OnVoiceCmdListener;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntegrationTerminalPlugin extends CordovaPlugin
{
    private static final String READIDCARD = "readIDCard";
    private static final String READIDCARDLOCAL = "readIDCardLocal";
    private static final String TAG = "IntegrationTerminal";
    private static final String MAKEVOICE = "makeVoice";
    private static final String WAKEUP = "wakeUp";
    private static final String STOPVOICE = "stopVoice";
    private static final String ISSHOWNAVIGATIONBAR = "isShowNavigationBar";
    private static final String HOMECLICK = "homeclick";
    private static final String CLICKNOTIC = "clickNotic";
    /**
     * Delay in seconds before the notice timer fires. It stays 3 until a clickNotic action changes
     * it.
     */
    private static int delayTime=3;
    /**
     * Static, so one pending timer is shared by every plugin instance and the static clickNotic
     * method.
     */
    private static CountTimer countTimer;
    /**
     * Held statically so clickNotic can reach JavaScript without a plugin instance.
     */
    private static CallbackContext mCallbackContext;

    private Activity activity;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView)
    {
        super.initialize(cordova, webView);
        activity = cordova.getActivity();
        // Both steps share one try block, so any failure is only logged. If ArVoice init throws,
        // certReader is never assigned.
        try
        {
            ArVoice.getInstance().init(activity);
            certReader = new CertReader(activity.getApplicationContext());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException
    {
        Log.e(TAG, "execute:" + action);
        Log.e(TAG, "args:" + args);
        if (READIDCARD.equals(action))
        {//云端读证
            // This read answers only its own caller, not the static mCallbackContext.
            // Card reading blocks, so it runs on a new thread rather than the Cordova thread.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The reader's string is passed through unchanged. Keeping the callback open
                    // lets the same JavaScript callback receive later results.
                    String idinfo = certReader.cloudReadCert();
                    PluginResult result = new PluginResult(PluginResult.Status.OK,idinfo);
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                }
            }).start();
        }else if(MAKEVOICE.equals(action)){//播报语音
            // Throws JSONException when args is empty, before any voice is played.
            String text=args.getString(0);
            ArVoice.getInstance().playVoice(text);
            callbackContext.success();
        }else if(WAKEUP.equals(action)){//唤醒
            ArVoice.getInstance().setVoicecmd(new OnVoiceCmdListener()
            {
                @Override
                public void onEvent(String name, String strjson, byte[] data, int len, int arg)
                {
                    // Events with a null payload are dropped. Otherwise the payload must be JSON
                    // with a "word" field; if it is not, the raw payload is sent back as an error
                    // with the callback still open.
                    if (strjson != null) {
                        try {
                            JSONObject jsoncmd = new JSONObject(strjson);
                            String word = jsoncmd.getString("word");
                            PluginResult result = new PluginResult(PluginResult.Status.OK,word);
                            result.setKeepCallback(true);
                            callbackContext.sendPluginResult(result);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            PluginResult result = new PluginResult(PluginResult.Status.ERROR,strjson);
                            result.setKeepCallback(true);
                            callbackContext.sendPluginResult(result);
                        }
                    }
                }
            });
        }else if(STOPVOICE.equals(action)){//停止
            // No reply is sent to the callback for this action.
            ArVoice.getInstance().stopPlayVoice();
        }else if(READIDCARDLOCAL.equals(action)){//本地读
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Same flow as the cloud read, using the local reader instead.
                    String idinfo = certReader.readCert();
                    PluginResult result = new PluginResult(PluginResult.Status.OK,idinfo);
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                }
            }).start();
        }else if(ISSHOWNAVIGATIONBAR.equals(action)){//控制底部导航栏
            // true calls showBar and false calls closeBar. Whichever method is called, a false
            // return becomes the error message.
            boolean isshow=args.getBoolean(0);
            if(isshow){
                if(ContrlBarUtil.showBar()){
                    callbackContext.success();
                }else{
                    callbackContext.error("操作失败，请检查权限");
                }
            }else{
                if(ContrlBarUtil.closeBar()){
                    callbackContext.success();
                }else{
                    callbackContext.error("操作失败，请检查权限");
                }
            }
        }else if(HOMECLICK.equals(action)){//退出app
            // Ends the whole process immediately, without answering the callback.
            System.exit(0);
        }else if(CLICKNOTIC.equals(action)){//点击提醒
            if (callbackContext != null) {
                // Only a non-null callback replaces the stored one. Nothing is answered now,
                // because replies come later through clickNotic.
                mCallbackContext = callbackContext;
            }
            // Read as seconds, e.g. 5 becomes a 5000 ms countdown. The new value applies only to
            // timers started afterwards.
            delayTime=args.getInt(0);
        }
        return true;
    }

    @Override
    public void onDestroy(){
        // Releases the voice engine before Cordova's own teardown.
        ArVoice.getInstance().release();
        super.onDestroy();
    }

    /**
     * Assigned in initialize. It stays null if the ArVoice setup threw first.
     */
    private CertReader certReader;

    /**
     * Does nothing until a clickNotic action has stored a callback. State 0 cancels any pending
     * timer and reports 0 at once. Any other state restarts the countdown.
     */
    public static void clickNotic(int clickstate){
        if(mCallbackContext!=null){

            if(clickstate == 0){
                if(countTimer!=null)
                    countTimer.cancel();
                Log.i(TAG,"clickNotic 0");
                PluginResult result = new PluginResult(PluginResult.Status.OK,0);
                result.setKeepCallback(true);
                mCallbackContext.sendPluginResult(result);
            }else{
                Log.i(TAG,"clickNotic 1");
                // Timer is rebuilt on each call with the callback and delay current at that moment,
                // replacing any earlier timer.
                if(countTimer!=null)
                    countTimer.cancel();
                // With delayTime 3, this builds a 3000 ms countdown with 1000 ms ticks. CountTimer
                // ignores the ticks and, when the countdown finishes, sends 1 with the callback
                // kept open.
                countTimer = new CountTimer(1000*delayTime,1000,mCallbackContext);
                countTimer.start();
            }
        }
    }
}
