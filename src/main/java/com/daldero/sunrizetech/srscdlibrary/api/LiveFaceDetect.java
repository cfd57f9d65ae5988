/*
 * Starts a live face detection screen that lives in a separate launcher app. For type 1 it lists
 * user-installed packages, and if the launcher package is absent it shows a dialog; otherwise it
 * opens the launcher's LiveFaceActivity for a result, passing the caller's packageName and
 * activityPath in the extras.
 */
package com.daldero.sunrizetech.srscdlibrary.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LiveFaceDetect {
    /**
     * Rebuilt on every type-1 call and only read within startSRLiveFaceDetect.
     */
    private ArrayList<String> installedAppInfo;
    private Activity activity;

    /**
     * Collects only packages without FLAG_SYSTEM, i.e. user-installed apps, and
     * logs the whole list.
     */
    private ArrayList<String> getUserAppInfo() {
        ArrayList<String> appName = new ArrayList<>();

        PackageManager packageManager = activity.getPackageManager();
        List<PackageInfo> packageInfo = packageManager.getInstalledPackages(0);
        for (int i = 0 ; i < packageInfo.size(); i++) {
            PackageInfo pak = packageInfo.get(i);
            String packName = pak.packageName;
            if ((pak.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                appName.add(packName);
            }
        }
        Log.i("LiveFaceDetect", "getSystemAppInfo: return: " + appName);
        return appName;
    }

    /**
     * Only type 1 does anything; other values return silently. The activity is kept in a field for
     * getUserAppInfo.
     */
    public void startSRLiveFaceDetect(int type, String packageName, String activityPath, Activity activityObj) {
        this.activity = activityObj;
        if (type == 1) {
            installedAppInfo = getUserAppInfo();
            // Membership is an exact package-name match against the filtered list, so a launcher
            // installed as a system app would not be found.
            if (!installedAppInfo.contains("com.sunrizetech.smartcarddispenser.launcher")) {
                // The dialog has no buttons and the method returns after showing it, so nothing is
                // launched.
                new AlertDialog.Builder(activity)
                        .setMessage("请安装launcher应用")
                        .create().show();
            } else {
                ComponentName componentName = new ComponentName("com.sunrizetech.smartcarddispenser.launcher", "com.sunrizetech.smartcarddispenser.LiveFaceActivity");
                Intent intent = new Intent();
                intent.setComponent(componentName);
                intent.setType("liveFace");
                Bundle bundle = new Bundle();
                bundle.putInt("type", 1);
                bundle.putString("packageName", packageName);
                bundle.putString("activityPath", activityPath);
                intent.putExtras(bundle);
                // Request code 1 identifies this result in the calling activity's
                // onActivityResult.
                activity.startActivityForResult(intent, 1);
            }
        }
    }
}
