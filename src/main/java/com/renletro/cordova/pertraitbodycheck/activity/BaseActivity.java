package com.renletro.cordova.pertraitbodycheck.activity;

import android.app.Activity;

/**
 * Common base of the body-check screens.
 */
public class BaseActivity extends Activity {
}
