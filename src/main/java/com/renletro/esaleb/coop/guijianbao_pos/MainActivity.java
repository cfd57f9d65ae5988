/*
 * Starts the Cordova web app and reports each touch's press and release to
 * IntegrationTerminalPlugin. The normal touch handling runs after the report.
 */
package com.renletro.esaleb.coop.guijianbao_pos;

import android.os.Bundle;
import android.view.MotionEvent;

import com.renletro.cordova.integrationterminal.IntegrationTerminalPlugin;

import org.apache.cordova.CordovaActivity;

/** The app's start: Cordova reads res/xml/config.xml and loads the launch page. */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate must run first: loadUrl relies on the activity state, including
        // launchUrl, that CordovaActivity sets up there.
        loadUrl(launchUrl);
    }

    /** The page's click notice: a touch answers 0, and its release starts the countdown to 1. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            IntegrationTerminalPlugin.clickNotic(0);
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            IntegrationTerminalPlugin.clickNotic(1);
        }
        // Passing the event on to super after the notice keeps the page's own touch handling
        // working; returning early would swallow every touch.
        return super.dispatchTouchEvent(ev);
    }
}
