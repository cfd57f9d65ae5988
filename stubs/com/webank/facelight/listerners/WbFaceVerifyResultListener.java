package com.webank.facelight.listerners;

import com.webank.facelight.contants.WbFaceVerifyResult;

/**
 * Stand-in for the face-verification SDK's result listener (the vendor SDK can't be had): the
 * caller of the SDK gets the verification's end here.
 */
public interface WbFaceVerifyResultListener {
    void onFinish(WbFaceVerifyResult result);
}
