/*
 * Stand-in for the face capture SDK's listener (com.gzt.faceid5sdk.listener), which can't be had here.
 */
package com.gzt.faceid5sdk.listener;

import com.cytalin.face.idcardcaptorsdk.captor.CapturedIDCardImage;
import com.cytalin.face.livenessdetectorsdk.utilities.algorithms.DetectedRect;

public interface ResultListener {
    void onIDCardImageCaptured(byte[] bytes, DetectedRect detectedRect);

    void onFaceImageCaptured(byte[] bytes);

    void onIDCardAutoCaptured(CapturedIDCardImage capturedIDCardImage);

    void onSDKUsingFail(String message, String code);
}
