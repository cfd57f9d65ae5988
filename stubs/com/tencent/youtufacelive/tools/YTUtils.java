package com.tencent.youtufacelive.tools;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Stand-in for the liveness engine's helpers (the vendor's engine can't be had): sets the
 * window's brightness, 0 to 255.
 */
public final class YTUtils {
    private YTUtils() {
    }

    public static void setAppBrightness(Activity activity, int brightness) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.screenBrightness = brightness / 255f;
        activity.getWindow().setAttributes(params);
    }
}
