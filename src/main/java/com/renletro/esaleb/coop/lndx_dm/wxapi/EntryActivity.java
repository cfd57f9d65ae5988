/*
 * A screen with no work of its own: it finishes inside onCreate, so control returns straight to
 * the screen beneath it.
 */
package com.renletro.esaleb.coop.lndx_dm.wxapi;

import android.app.Activity;
import android.os.Bundle;

/**
 * The screen that WeChat's SDK opens with its answer (by the WXEntryActivity/WXPayEntryActivity
 * names): the app takes no part in that answer, so the screen closes at once.
 */
public class EntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
