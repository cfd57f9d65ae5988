/*
 * Stand-in for the liveness SDK's detected region (com.cytalin.face.livenessdetectorsdk), which
 * can't be had here.
 */
package com.cytalin.face.livenessdetectorsdk.utilities.algorithms;

import android.graphics.Rect;

public class DetectedRect {
    public Rect rect;
}
