/*
 * Asks for runtime permissions one at a time, skipping those already granted, and logs a denial
 * when handling the result.
 */
package com.renletro.cordova.srfacecheck;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

public class RequestPermissionUtil {

    private static final int MY_PERMISSIONS_REQUEST=10222;

    /**
     * Each missing permission gets its own request with code 10222. Where the system says a
     * rationale should be shown, a short toast appears instead and no request is made.
     */
    public static void request(Activity context, String[] permissions){
        for(int i=0;i<permissions.length;i++){
            if(ContextCompat.checkSelfPermission(context, permissions[i]) != PackageManager.PERMISSION_GRANTED){
                if(ActivityCompat.shouldShowRequestPermissionRationale(context,
                        permissions[i])){
                    Toast.makeText(context,"缺少权限",Toast.LENGTH_SHORT).show();
                }else{
                    ActivityCompat.requestPermissions(context,
                            new String[]{permissions[i]},
                            MY_PERMISSIONS_REQUEST);
                }
            }
        }
    }

    /**
     * Handles only the code that request uses and looks only at the first grant result. A grant
     * does nothing; anything else is logged.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Log.d(getClass().getName(),"获取手机权限失败");
                }
                return;
        }
    }
}
