/*
 * A one-constant enum serves as the process-wide holder, and init and reset are synchronized so
 * they never interleave.
 */
package com.renletro.connection;

import android.content.Context;

import com.renletro.reader.ManagerInfo;

/**
 * The reading under way: the context and reader settings that NfcIdCardReader starts with (init),
 * dropped when its result is reported (reset).
 */
public enum ConnectionManager {
    INSTANCSE;

    private Context context;
    private ManagerInfo managerInfo;

    public synchronized void init(Context context, ManagerInfo managerInfo) {
        // Stores the application context; a null context throws here.
        this.context = context.getApplicationContext();
        this.managerInfo = managerInfo;
    }

    public synchronized void reset() {
        context = null;
        managerInfo = null;
    }
}
