/*
 * Decides the outcome of a compare upload once the progress animation has finished. It copies
 * code, message, sign, retry and the two scores from the server response into the verify fragment.
 * Code "0" passes the token to access$7300. Any other code passes the server error domain to
 * access$5800. A null response, a null result or a null code sets faceCode "51200" and passes the
 * network error domain to access$5800.
 */
package com.webank.facelight.ui.callback;

import com.webank.facelight.Request.GetFaceCompareResultReflectMode;
import com.webank.facelight.ui.component.DynamicWave;
import com.webank.normal.tools.WLogger;

class CompareSuccessTask implements DynamicWave.OnFinishListener {
    final CompareResultCallback parent;
    final GetFaceCompareResultReflectMode.GetResultReflectModeResponse response;

    CompareSuccessTask(CompareResultCallback parent, GetFaceCompareResultReflectMode.GetResultReflectModeResponse response) {
        this.parent = parent;
        this.response = response;
    }

    @Override
    public void onFinish() {
        GetFaceCompareResultReflectMode.GetResultReflectModeResponse getResultReflectModeResponse = this.response;
        if (getResultReflectModeResponse != null) {
            GetFaceCompareResultReflectMode.Result result = getResultReflectModeResponse.result;
            // Code and message are copied before the result is checked. The later failure branches
            // overwrite them.
            this.parent.fragment.faceCode = this.response.code;
            this.parent.fragment.faceMsg = this.response.msg;
            WLogger.i(FaceVerifyFragment.TAG, "Reflect Mode upload success! faceCode:" + this.parent.fragment.faceCode + "; faceMsg:" + this.parent.fragment.faceMsg);
            if (result != null) {
                WLogger.i(FaceVerifyFragment.TAG, "Reflect Mode upload success! sign=" + result.sign + "; retry=" + result.retry);
                this.parent.fragment.sign = result.sign;
                // A null retry keeps whatever value the fragment already holds.
                if (result.retry != null) {
                    this.parent.fragment.retry = result.retry;
                }
                this.parent.fragment.liveRate = result.liveRate;
                this.parent.fragment.similarity = result.similarity;
                // The placeholder means "score is empty", so neither score field is left null
                // after this point.
                if (this.parent.fragment.liveRate == null) {
                    this.parent.fragment.liveRate = "分数为空";
                }
                if (this.parent.fragment.similarity == null) {
                    this.parent.fragment.similarity = "分数为空";
                }
                if (this.parent.fragment.faceCode != null) {
                    // For example, code "0" with a result present leads to access$7300 with the
                    // token. Code "1" keeps faceCode "1" and reports the server domain instead.
                    if (this.parent.fragment.faceCode.equals("0")) {
                        WLogger.i(FaceVerifyFragment.TAG, "Reflect Mode verify success");
                        FaceVerifyFragment.access$7300(this.parent.fragment, this.parent.token);
                        return;
                    }
                    WLogger.i(FaceVerifyFragment.TAG, "Reflect Mode verify failed!");
                    FaceVerifyFragment.access$5800(this.parent.fragment, "WBFaceErrorDomainCompareServer");
                    return;
                } else {
                    // A result without a code counts as a network failure with code "51200", not
                    // as a server rejection.
                    WLogger.e(FaceVerifyFragment.TAG, "Reflect Mode upload failed! faceCode is null!");
                    this.parent.fragment.faceCode = "51200";
                    this.parent.fragment.faceMsg = "Reflect Mode upload failed! faceCode is null!";
                    FaceVerifyFragment.access$5800(this.parent.fragment, "WBFaceErrorDomainCompareNetwork");
                    return;
                }
            }
            WLogger.i(FaceVerifyFragment.TAG, "Reflect Mode upload failed,result is null！");
            this.parent.fragment.faceCode = "51200";
            // The base code and message are folded into faceMsg so the failure still carries the
            // server's answer.
            this.parent.fragment.faceMsg = "Reflect Mode upload failed，result is null! baseResponse.code=" + this.response.code + "; baseResponse.msg=" + this.response.msg;
            FaceVerifyFragment.access$5800(this.parent.fragment, "WBFaceErrorDomainCompareNetwork");
            return;
        }
        // Reached only when the whole response is null, which the callback passes through
        // unchecked.
        WLogger.i(FaceVerifyFragment.TAG, "Reflect Mode upload failed! baseResponse is null！");
        this.parent.fragment.faceCode = "51200";
        this.parent.fragment.faceMsg = "Reflect Mode upload failed! baseResponse is null！";
        FaceVerifyFragment.access$5800(this.parent.fragment, "WBFaceErrorDomainCompareNetwork");
    }
}
