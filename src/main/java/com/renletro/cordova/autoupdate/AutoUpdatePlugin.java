/*
 * A Cordova plugin with three actions for JavaScript: download fetches an APK from the URL in
 * args[0] into a download folder, then shows a notification and opens the system package
 * installer; versionCode and versionName return the app's own version as strings. initialize must
 * run first, since it sets the download folder, notification manager, app icon and PackageInfo
 * that every execute path reads. The download runs on a new thread and reports through
 * HttpCallback methods, each posting under notification id 1001 so that start, progress,
 * completion and failure replace one entry. Install intents use a FileProvider content URI on API
 * 24 and above and a plain file URI below it.
 */
package com.renletro.cordova.autoupdate;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.tools.HttpTools;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class AutoUpdatePlugin extends CordovaPlugin {
    private String tag = AutoUpdatePlugin.class.getSimpleName();
    /**
     * Folder path ending in a slash, so file names are appended to it directly.
     */
    private String mFilePath;
    /**
     * Resource id of the application's icon, set as the small icon of every notification.
     */
    private int mIcon;
    private NotificationManager manager;
    /**
     * Stays null if the package lookup fails; download, versionCode and versionName all
     * dereference it.
     */
    private PackageInfo packageInfo;

    public AutoUpdatePlugin() {
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {

        // The app's own files from Android 7, which installs through the FileProvider; before it, the
        // installer reads only a plain file path, so shared storage stays.
        mFilePath = (Build.VERSION.SDK_INT >= 24 ? cordova.getActivity().getFilesDir()
                : Environment.getExternalStorageDirectory()).getAbsolutePath() + "/sunrise/download/";
        // mkdirs creates missing parent folders too, so the first run on a fresh install gets the
        // whole path.
        File downloadDir = new File(mFilePath);
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }

        manager = (NotificationManager) cordova.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        mIcon = cordova.getActivity().getApplication().getApplicationInfo().icon;
        try {
            PackageManager pm = cordova.getActivity().getPackageManager();
            packageInfo = pm.getPackageInfo(cordova.getActivity().getPackageName(), 0);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Log.d(tag, "execute:" + action);
        try {
            // Only the log uses the URL-decoded form; the action still reads the raw arguments.
            Log.d(tag, "args:" + URLDecoder.decode(args.toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        if ("download".equals(action)) {
            // Runs the download on its own thread so that execute can return at once; the result
            // reaches JavaScript later through callbackContext.
            new Thread() {
                @Override
                public void run() {

                    HttpTools httpTools = new HttpTools(cordova.getActivity());
                    // The current time in milliseconds prefixes each file name, so repeated
                    // downloads get distinct files instead of overwriting one another.
                    final String target = mFilePath + System.currentTimeMillis() + "update.apk";
                    try {
                        // A missing or non-string args[0] makes getString throw JSONException,
                        // which is caught below and sent to JavaScript as an error.
                        httpTools.download(args.getString(0), target, true, new HttpCallback() {
                            @Override
                            public void onStart() {
                                Notification notification = new Notification.Builder(cordova.getActivity())
                                        .setProgress(100, 0, false)
                                        .setContentTitle("应用更新")
                                        .setSmallIcon(mIcon)
                                        .setAutoCancel(true)
                                        .getNotification();
                                notification.icon = mIcon;
                                // Id 1001 is shared by every notification here, so each later
                                // notify replaces this one rather than adding a new entry.
                                manager.notify(1001, notification);
                            }

                            @Override
                            public void onResult(String s) {


                                Log.d(tag, "onResult:" + s);
                                Intent installIntent = new Intent("android.intent.action.VIEW");
                                installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                installIntent.setAction("android.intent.action.VIEW");

                                Uri uri;

                                // Must match the authority of a FileProvider the app registers, or
                                // getUriForFile throws.
                                final String authority = packageInfo.packageName + ".provider";

                                if (Build.VERSION.SDK_INT >= 24) {
                                    uri = FileProvider.getUriForFile(cordova.getActivity(), authority, new File(s));
                                    // Lets the installer read the content URI, which it could not
                                    // open otherwise.
                                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                } else {
                                    uri = Uri.fromFile(new File(s));
                                }


                                installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                                // Wraps the install intent so that tapping the notification opens
                                // the installer again.
                                PendingIntent pendingIntent = PendingIntent.getActivity(cordova.getActivity(), 1002, installIntent, 0);

                                Notification notification = new Notification.Builder(cordova.getActivity())
                                        .setProgress(100, 100, false)
                                        .setContentTitle("点击安装")
                                        .setAutoCancel(true)
                                        .setWhen(System.currentTimeMillis())
                                        .setSmallIcon(mIcon)
                                        .setContentIntent(pendingIntent)
                                        .getNotification();


                                notification.icon = mIcon;
                                manager.notify(1001, notification);

                                // Opens the installer right away as well, so the user doesn't have
                                // to tap the notification.
                                install(new File(s), cordova.getActivity());
                                // JavaScript receives the local path of the downloaded APK.
                                callbackContext.success(s);
                            }

                            @Override
                            public void onFinish() {

                            }

                            @Override
                            public void onError(Exception e) {
                                callbackContext.error(e.getMessage());
                                e.printStackTrace();

                                Notification notification = new Notification.Builder(cordova.getActivity())
                                        .setWhen(System.currentTimeMillis())
                                        .setContentText("" + e.getMessage())
                                        .setContentTitle("下载失败")
                                        .setSmallIcon(mIcon)
                                        .setAutoCancel(true)
                                        .getNotification();
                                notification.icon = mIcon;
                                manager.notify(1001, notification);
                            }

                            @Override
                            public void onCancelled() {
                                // Cancellation reports the string "cancel" and leaves the last
                                // notification in place.
                                callbackContext.error("cancel");
                            }

                            @Override
                            public void onLoading(long total, long current) {
                                // Skips the update when the total size is unknown or zero, which
                                // would otherwise divide by zero.
                                if (total > 0) {
                                    // Multiplies as long before dividing, so the fraction isn't
                                    // truncated to 0 first: 500000 of 2000000 bytes gives 50000000
                                    // / 2000000 = 25.
                                    int progress = (int) (100 * current / total);
                                    Log.d(tag, "正在下载:" + progress);
                                    Notification notification = new Notification.Builder(cordova.getActivity())
                                            .setProgress(100, progress, false)
                                            .setContentTitle("应用更新")
                                            .setWhen(System.currentTimeMillis())
                                            .setSmallIcon(mIcon)
                                            .setAutoCancel(true)
                                            .getNotification();
                                    notification.icon = mIcon;
                                    manager.notify(1001, notification);
                                }
                            }
                        });
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        callbackContext.error(e1.getMessage());
                    }

                }
            }.start();


        } else if ("versionCode".equals(action)) {

            try {
                // If packageInfo is null, the NullPointerException is caught and JavaScript gets
                // -1 as an error.
                callbackContext.success("" + packageInfo.versionCode);
            } catch (Exception e) {
                callbackContext.error(-1);
            }

        } else if ("versionName".equals(action)) {
            try {
                callbackContext.success("" + packageInfo.versionName);
            } catch (Exception e) {
                callbackContext.error(-1);

            }
        }
        // Returns true for any action; an action other than the three gets neither success nor
        // error.
        return true;
    }

    /**
     * Builds the same intent as the notification in onResult, but starts the installer at once;
     * the file must lie inside a path the FileProvider exposes on API 24 and above.
     */
    private void install(File file, Context context) {
        final String authority = packageInfo.packageName + ".provider";
        Intent installIntent = new Intent("android.intent.action.VIEW");
        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.setAction("android.intent.action.VIEW");
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(context, authority, file);
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }


        installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK is set above, so this start does not depend on the context being an activity.
        context.startActivity(installIntent);
    }


}
