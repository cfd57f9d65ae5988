/*
 * V2 version of the post-animation outcome logic, with the same rules as the non-V2 task. Server
 * code "0" with a result present passes the token to access$7300. Any other non-null code is
 * reported with the server error domain. A missing response, result or code sets faceCode "51200"
 * and uses the network domain. Code, message, sign, retry and both scores are copied into the
 * verify fragment along the way.
 */
package com.webank.facelight.ui.callback;

import com.webank.facelight.Request.GetFaceCompareResultReflectMode;
import com.webank.facelight.ui.component.DynamicWave;
import com.webank.normal.tools.WLogger;

class CompareSuccessTaskV2 implements DynamicWave.OnFinishListener {
    final CompareResultCallbackV2 parent;
    final GetFaceCompareResultReflectMode.GetResultReflectModeResponse response;

    CompareSuccessTaskV2(CompareResultCallbackV2 parent, GetFaceCompareResultReflectMode.GetResultReflectModeResponse response) {
        this.parent = parent;
        this.response = response;
    }

    @Override
    public void onFinish() {
        GetFaceCompareResultReflectMode.GetResultReflectModeResponse getResultReflectModeResponse = this.response;
        if (getResultReflectModeResponse != null) {
            GetFaceCompareResultReflectMode.Result result = getResultReflectModeResponse.result;
            // These copies precede the result check and are replaced in every failure branch
            // below.
            this.parent.fragment.faceCode = this.response.code;
            this.parent.fragment.faceMsg = this.response.msg;
            if (result != null) {
                WLogger.i(FaceVerifyFragment.TAG, "Reflect Mode upload success! faceCode:" + this.parent.fragment.faceCode + "; faceMsg:" + this.parent.fragment.faceMsg + "; sign=" + result.sign + "; retry=" + result.retry);
                this.parent.fragment.sign = result.sign;
                if (result.retry != null) {
                    // Retry is overwritten only when the server sends one; otherwise the
                    // fragment's earlier value stays.
                    this.parent.fragment.retry = result.retry;
                }
                this.parent.fragment.liveRate = result.liveRate;
                this.parent.fragment.similarity = result.similarity;
                // Null scores become the placeholder "score is empty", so later readers never see
                // null here.
                if (this.parent.fragment.liveRate == null) {
                    this.parent.fragment.liveRate = "分数为空";
                }
                if (this.parent.fragment.similarity == null) {
                    this.parent.fragment.similarity = "分数为空";
                }
                if (this.parent.fragment.faceCode != null) {
                    // For example, code "0" leads to access$7300(fragment, token) and then
                    // returns. Any other non-null code, such as "2", keeps that code in faceCode
                    // and reports the server domain.
                    if (this.parent.fragment.faceCode.equals("0")) {
                        WLogger.i(FaceVerifyFragment.TAG, "Reflect Mode verify success");
                        FaceVerifyFragment.access$7300(this.parent.fragment, this.parent.token);
                        return;
                    }
                    WLogger.i(FaceVerifyFragment.TAG, "Reflect Mode verify failed!");
                    FaceVerifyFragment.access$5800(this.parent.fragment, "WBFaceErrorDomainCompareServer");
                    return;
                } else {
                    WLogger.e(FaceVerifyFragment.TAG, "Reflect Mode upload failed! faceCode is null!");
                    // A null code is treated as a network failure and replaced by "51200".
                    this.parent.fragment.faceCode = "51200";
                    this.parent.fragment.faceMsg = "Reflect Mode upload failed! faceCode is null!";
                    FaceVerifyFragment.access$5800(this.parent.fragment, "WBFaceErrorDomainCompareNetwork");
                    return;
                }
            }
            // Unlike the non-V2 task, this log line also carries the base code and message.
            WLogger.i(FaceVerifyFragment.TAG, "Reflect Mode upload failed,result is null！ baseResponse.code:" + this.response.code + "; baseResponse.msg:" + this.response.msg);
            this.parent.fragment.faceCode = "51200";
            this.parent.fragment.faceMsg = "Reflect Mode upload failed，result is null! baseResponse.code=" + this.response.code + "; baseResponse.msg=" + this.response.msg;
            FaceVerifyFragment.access$5800(this.parent.fragment, "WBFaceErrorDomainCompareNetwork");
            return;
        }
        // A null response reaches here directly from the callback's cast.
        WLogger.i(FaceVerifyFragment.TAG, "Reflect Mode upload failed! baseResponse is null！");
        this.parent.fragment.faceCode = "51200";
        this.parent.fragment.faceMsg = "Reflect Mode upload failed! baseResponse is null！";
        FaceVerifyFragment.access$5800(this.parent.fragment, "WBFaceErrorDomainCompareNetwork");
    }
}
