/*
 * Only stores the three values: each setter replaces the last value, and the port stays 0 and the
 * others null until they are set.
 */
package cn.com.ralvivan.sdkupdate;

import android.content.Context;

/**
 * Holds the context and the card server that the SDK's update check talks to; the reader facades
 * keep it in step with the address and port given to the reader.
 */
public final class SdkUpdateLauncher {

    private Context context;
    private String serverAddress;
    private int serverPort;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }
}
