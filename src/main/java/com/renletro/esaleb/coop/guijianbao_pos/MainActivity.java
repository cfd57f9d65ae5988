package com.renletro.esaleb.coop.guijianbao_pos;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/** The app's start: Cordova reads res/xml/config.xml and loads the launch page. */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
