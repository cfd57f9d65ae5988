package com.renletro.work.identityreclib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the connection to the ID-card reader: the serial reader that the preferences name
 * (SPNameInterface; /dev/ttyS1 at 115200 baud when they are unset).
 */
public class DeviceConnectManager {

    static final String DEFAULT_SERIAL = "/dev/ttyS1";
    static final int DEFAULT_BAUDRATE = 115200;

    private static DeviceConnectManager instance;
    private ReaderInterface reader;

    public static synchronized DeviceConnectManager getInstance() {
        if (instance == null) {
            instance = new DeviceConnectManager();
        }
        return instance;
    }

    /** The reader on device (null: the one the preferences name), kept while it stays the same. */
    public synchronized ReaderInterface connect(Context context, String device) {
        SharedPreferences sp = LocalSharedPreferences.getSp(context);
        String path = device != null ? device : sp.getString(SPNameInterface.SP_SERIAL_NAME, DEFAULT_SERIAL);
        if (reader == null || !reader.getDevName().equals(path)) {
            if (reader != null) {
                reader.release();
            }
            reader = new SerialReader(path, sp.getInt(SPNameInterface.SP_SERIAL_BAUDRATE, DEFAULT_BAUDRATE));
        }
        return reader;
    }

    /** The reader's device, "" when there is none yet. */
    public synchronized String getDevName() {
        return reader == null ? "" : reader.getDevName();
    }

    /** Closes the reader and opens it again, trying up to tries times; whether it is open. */
    public synchronized boolean resetReader(int tries) {
        if (reader == null) {
            return false;
        }
        reader.close();
        for (int i = 0; i < tries; i++) {
            if (reader.open()) {
                return true;
            }
        }
        return false;
    }
}
