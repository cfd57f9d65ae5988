/*
 * Stand-in for the Newpos NFC SDK's card manager (the terminal can't be had): no card comes into
 * its field, so a search ends in onFail when its time is up, unless released first.
 */
package com.newpostech.sdk.nfc;

import android.content.Context;

import com.renletro.reader.pos.CallBack;

public class CardManager {

    private static final CardManager INSTANCE = new CardManager();
    private Thread search;

    public static CardManager getInstance() {
        return INSTANCE;
    }

    public synchronized void searchCard(Context context, final int timeoutMillis, final CallBack callBack) {
        release();
        search = new Thread(() -> {
            try {
                Thread.sleep(timeoutMillis);
                callBack.onFail(-1, "no card");
            } catch (InterruptedException released) {
                // the search was released
            }
        }, "Newpos NFC search");
        search.setDaemon(true);
        search.start();
    }

    public synchronized void release() {
        if (search != null) {
            search.interrupt();
            search = null;
        }
    }
}
