/*
 * Stand-in for the lansatec liveness SDK's screen (cn.lansatec.libproject.LiveActivity). It is
 * never opened here: the stand-in Bulider refuses every licence first.
 */
package cn.lansatec.libproject;

import android.app.Activity;

public class LiveActivity extends Activity {
}
