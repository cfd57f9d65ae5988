/*
 * Handles the top-left back button on the protocol web page. If the web view has history, the
 * button only steps back one page. Otherwise it marks the verification as finished, reports a
 * failed result to the SDK's result listener if one is registered, and closes the activity.
 */
package com.webank.facelight.ui;

import android.view.View;

import com.webank.facelight.contants.WbFaceError;
import com.webank.facelight.contants.WbFaceVerifyResult;
import com.webank.normal.tools.WLogger;

class ProtocolBackClickListener implements View.OnClickListener {
    final FaceProtocalActivity activity;

    ProtocolBackClickListener(FaceProtocalActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Web history is consumed first, so the button leaves the SDK only once no earlier page
        // remains.
        if (this.activity.webView.canGoBack()) {
            WLogger.d("FaceProtocalActivity", "左上角返回键，回到上一页");
            this.activity.webView.goBack();
        } else {
            WLogger.d("FaceProtocalActivity", "左上角返回键，无上一页，退出授权sdk");
            // The finished flag is set before the listener is called, so the listener already sees
            // the flow as ended.
            this.activity.sdkManager.setIsFinishedVerify(true);
            if (this.activity.sdkManager.getWbFaceVerifyResultListener() != null) {
                WbFaceVerifyResult wbFaceVerifyResult = new WbFaceVerifyResult();
                wbFaceVerifyResult.setIsSuccess(false);
                wbFaceVerifyResult.setSign(null);
                WbFaceError wbFaceError = new WbFaceError();
                wbFaceError.setDomain("WBFaceErrorDomainNativeProcess");
                // Code 41000 with the description "user cancelled" is the same pair the phone back
                // key reports during verification. Only the reason text tells the two apart; here
                // it names the top-left back button during authorization.
                wbFaceError.setCode("41000");
                wbFaceError.setDesc("用户取消");
                wbFaceError.setReason("左上角返回键：用户授权中取消");
                wbFaceVerifyResult.setError(wbFaceError);
                this.activity.sdkManager.getWbFaceVerifyResultListener().onFinish(wbFaceVerifyResult);
            }
            // The activity finishes whether or not a listener was registered.
            this.activity.finish();
        }
    }
}
