/*
 * Feeds ambient light readings into the fragment's light detector and toggles a too-dark mask.
 * Each light event is clamped and stored on the detector, and it is also kept as text for the
 * optional debug display. When the detector reports a light sensor, the reading is compared with
 * the detector's threshold. The mask is then shown or hidden only when the shared isTooDark flag
 * changes. A null event or null sensor is logged and, when debug display is on, also shown on
 * screen.
 */
package com.webank.facelight.ui.callback;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.View;

import com.webank.facelight.config.FaceVerifyConfig;
import com.webank.normal.tools.WLogger;

class LightSensorListener implements SensorEventListener {
    final FaceVerifyFragment owner;

    LightSensorListener(FaceVerifyFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event != null) {
            if (event.sensor != null) {
                switch (event.sensor.getType()) {
                    case Sensor.TYPE_LIGHT:
                        WLogger.d(FaceVerifyFragment.TAG, "获取光线强度");
                        float lux = event.values[0];
                        WLogger.d(FaceVerifyFragment.TAG, "lux=" + lux);
                        // Readings above 100000 are clamped, so neither the detector nor the text
                        // ever sees a larger value.
                        if (lux > 100000) {
                            lux = 100000;
                        }
                        //更新光线，包括有无光线传感器的情况
                        owner.lightDetector.setLux(lux);
                        // The cast truncates, so a reading of 123.7 lux is shown as "123".
                        owner.luxText = String.valueOf((int) lux);

                        if (FaceVerifyConfig.getInstance().displayInfoInUI()) {
                            owner.debugText.setText("lightDiffLux =" + owner.luxText);
                        }

                        if (owner.lightDetector.isLightSensor()) {
                            WLogger.d(FaceVerifyFragment.TAG, "有光线传感器，需要比较光线");
                            // The threshold is held as a string and parsed on every event. The
                            // switch handles the results 1, -1 and 0. For example, lux 50 against
                            // a threshold of "80" gives -1, so the mask is shown.
                            int diffLux = Float.compare(lux, Float.parseFloat(owner.lightDetector.getLightLux()));
                            switch (diffLux) {
                                case 1:
                                    //如果有光线传感器，则处理提示
                                    if (owner.isTooDark) {
                                        WLogger.d(FaceVerifyFragment.TAG, "光线由暗变亮了");
                                        owner.setLightMaskVisibility(View.GONE);
                                        owner.isTooDark = false;
                                    }
                                    break;
                                case -1:
                                // A reading exactly equal to the threshold also counts as too
                                // dark.
                                case 0:
                                    //如果有光线传感器，则处理提示
                                    WLogger.i(FaceVerifyFragment.TAG, "太暗或不均匀");

                                    // The flag stops the mask from being set visible again on
                                    // every dark reading.
                                    if (!owner.isTooDark) {
                                        owner.setLightMaskVisibility(View.VISIBLE);
                                        owner.isTooDark = true;
                                    }
                                    break;
                            }
                        } else {
                            WLogger.d(FaceVerifyFragment.TAG, "没有光线传感器，不比较光线");
                        }
                        break;
                }
            } else {
                WLogger.e(FaceVerifyFragment.TAG, "light event.sensor is null");
                if (FaceVerifyConfig.getInstance().displayInfoInUI()) {
                    owner.debugText.setText("light event.sensor is null");
                }
            }
        } else {
            WLogger.e(FaceVerifyFragment.TAG, "light event is null");
            if (FaceVerifyConfig.getInstance().displayInfoInUI()) {
                owner.debugText.setText("light event is null");
            }
        }
    }
}
