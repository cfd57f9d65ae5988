/*
 * Maps camera exceptions to calls on the verify fragment. Codes 1, 11 and 21 are passed to
 * access$3400 as -1 with the exception message. Code 3 is passed as -2. Every other code is only
 * printed.
 */
package com.webank.facelight.ui.callback;

import com.webank.mbank.wecamera.error.CameraErrorCallback;
import com.webank.mbank.wecamera.error.CameraException;

class CameraErrorHandler implements CameraErrorCallback {
    final FaceVerifyFragment fragment;

    CameraErrorHandler(FaceVerifyFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onException(CameraException e) {
        // For example, code 11 leads to access$3400(fragment, -1, message). A code of 2 leads only
        // to printStackTrace(), so the fragment is never told.
        switch (e.code()) {
            case 1:
            case 11:
            case 21:
                FaceVerifyFragment.access$3400(this.fragment, -1, e.message());
                return;
            case 3:
                FaceVerifyFragment.access$3400(this.fragment, -2, e.message());
                return;
            default:
                e.printStackTrace();
                return;
        }
    }
}
