/*
 * Stand-in for the lansatec liveness SDK's builder (cn.lansatec.libproject.Bulider), a vendor
 * library that can't be had here. The SDK checks its licence before the liveness screen opens; no
 * licence can be had or checked here, so every licence is refused, and the refusal goes to the
 * result callback as a failed check, the way the app already handles one.
 */
package cn.lansatec.libproject;

import android.app.Activity;

import cn.lansatec.libproject.callback.FrontLiveCallback;
import cn.lansatec.libproject.callback.ResultCallBack;

import java.util.ArrayList;
import java.util.HashMap;

public class Bulider {
    /** Where the SDK writes its images. */
    public static String publicFilePath;

    private String licence;
    private ResultCallBack resultCallBack;

    public Bulider setResultCallBack(ResultCallBack resultCallBack) {
        this.resultCallBack = resultCallBack;
        return this;
    }

    public Bulider setLicence(String licence) {
        this.licence = licence;
        return this;
    }

    public Bulider setFrontLiveFace(FrontLiveCallback frontLiveCallback) {
        return this;
    }

    public Bulider isServerLive(boolean serverLive) {
        return this;
    }

    public Bulider isResultPage(boolean resultPage) {
        return this;
    }

    public Bulider setPublicFilePath(String path) {
        publicFilePath = path;
        return this;
    }

    public Bulider setLives(ArrayList<Integer> lives, int liveCount, boolean random, boolean sound, int liveLevel) {
        return this;
    }

    public Bulider setLiveTime(int seconds) {
        return this;
    }

    /** Opens liveActivity once the licence is accepted; here it never is. */
    public void startActivity(Activity activity, Class<? extends Activity> liveActivity) {
        if (!licenceAccepted(licence) && resultCallBack != null) {
            resultCallBack.result(false, false, null, 0, 0, null, null, new HashMap<Integer, byte[]>());
        }
    }

    private static boolean licenceAccepted(String licence) {
        return false;
    }
}
