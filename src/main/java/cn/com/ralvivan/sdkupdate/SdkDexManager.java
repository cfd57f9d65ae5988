/*
 * Maps each reader interface to its built-in implementation and loads native libraries from the
 * app's private update folder. findImplementation must run first with a non-null context, because
 * it stores the context that loadNativeLib needs to find that folder. One shared instance holds
 * that context for the whole process.
 */
package cn.com.ralvivan.sdkupdate;

import android.content.Context;

import cn.com.ralvivan.mediator.IBluetoothReader;
import cn.com.ralvivan.mediator.INFCardReader;
import cn.com.ralvivan.mediator.IOTGCardReader;
import cn.com.ralvivan.sdkdefault.mediator.BCardRead;
import cn.com.ralvivan.sdkdefault.mediator.NCardRead;
import cn.com.ralvivan.sdkdefault.mediator.OCardRead;

import java.io.File;

/**
 * The SDK's loader: gives the implementation class behind each reader interface and loads the
 * SDK's native libraries, preferring an updated copy kept in the app's "sdkupdate" folder.
 */
public final class SdkDexManager {

    private static final SdkDexManager INSTANCE = new SdkDexManager();

    private Context context;

    public static SdkDexManager getInstance() {
        return INSTANCE;
    }

    /** The implementation for a reader interface, or null for an interface the SDK doesn't serve. */
    public Class findImplementation(Context context, Class api) {
        if (context != null) {
            // Keeps the application context rather than the caller's, so an Activity passed in is
            // not held by the singleton.
            this.context = context.getApplicationContext();
        }
        if (api == INFCardReader.class) {
            return NCardRead.class;
        } else if (api == IOTGCardReader.class) {
            return OCardRead.class;
        } else if (api == IBluetoothReader.class) {
            return BCardRead.class;
        }
        return null;
    }

    /** Loads sdkupdate/ABI/libNAME.so when an update left one there; false when there is none. */
    public boolean loadNativeLib(String abi, String name) {
        if (context == null) {
            return false;
        }
        // For abi arm64-v8a and name foo this is the update folder's arm64-v8a/libfoo.so, because
        // mapLibraryName adds the lib prefix and .so suffix on Android.
        File lib = new File(context.getDir("sdkupdate", Context.MODE_PRIVATE),
                abi + File.separator + System.mapLibraryName(name));
        if (!lib.isFile()) {
            return false;
        }
        System.load(lib.getAbsolutePath());
        return true;
    }
}
