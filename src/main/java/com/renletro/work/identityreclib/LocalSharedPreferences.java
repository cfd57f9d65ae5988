/*
 * Returns the app-private SharedPreferences file named by SP_KEY, the same file on every call.
 */
package com.renletro.work.identityreclib;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalSharedPreferences {
    private static  String SP_KEY="info";

    public static SharedPreferences getSp(Context context){
        return context.getSharedPreferences(SP_KEY, Context.MODE_PRIVATE);
    }

}
