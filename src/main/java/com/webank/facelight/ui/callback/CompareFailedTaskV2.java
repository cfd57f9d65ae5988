/*
 * Same failure handling as the non-V2 task, for the V2 compare callback. When the progress
 * animation ends, it logs the failure and stores faceCode "51100". It stores faceMsg as "code="
 * plus the error code plus "msg=" plus the message. Then it passes the network error domain to
 * access$5800.
 */
package com.webank.facelight.ui.callback;

import com.webank.facelight.ui.component.DynamicWave;
import com.webank.normal.tools.WLogger;

class CompareFailedTaskV2 implements DynamicWave.OnFinishListener {
    final CompareResultCallbackV2 parent;
    final String message;
    final int code;

    CompareFailedTaskV2(CompareResultCallbackV2 parent, String message, int code) {
        this.parent = parent;
        this.message = message;
        this.code = code;
    }

    @Override
    public void onFinish() {
        WLogger.w(FaceVerifyFragment.TAG, "upload failed！" + this.message);
        this.parent.fragment.faceCode = "51100";
        this.parent.fragment.faceMsg = "code=" + this.code + "msg=" + this.message;
        FaceVerifyFragment.access$5800(this.parent.fragment, "WBFaceErrorDomainCompareNetwork");
    }
}
