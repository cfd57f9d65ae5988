/*
 * Requests, in one call, every listed permission not yet granted; permissions for which the system
 * asks for a rationale are skipped, and a short toast is shown for each of them instead.
 */
package com.renletro.cordova.remotewritecard;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for all missing permissions in a single request. Results come back to the Activity, not to this
 * class.
 */
public class RequestPermissionUtil {
	private static final int MY_PERMISSIONS_REQUEST = 10222;
	
	public static void request(Activity activity, String[] permissions) {
		List<String> missing = new ArrayList<String>();
		for (int i = 0; i < permissions.length; i ++) {
			if (ContextCompat.checkSelfPermission(activity, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
	            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
	                Toast.makeText(activity, "缺少权限", Toast.LENGTH_SHORT).show();
	            } else {
	                missing.add(permissions[i]);
	            }
	        } 
		}
		// When every permission is already granted or skipped, no request is made at all.
		if (!missing.isEmpty()) {
			ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), MY_PERMISSIONS_REQUEST);
		}
		
    }
    
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {
                // Only the first grant result is checked, so a denial of any later permission in
                // the same request is not logged.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {

                    Log.d(getClass().getName(), "获取手机权限失败");
                }
                return;
            }
        }
    }
}
