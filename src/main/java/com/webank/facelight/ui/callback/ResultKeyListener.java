/*
 * Handles the back key on FaceResultFragment, ending verification the way the result buttons do
 * and sharing the fragment's finished flag so only the first action reports. A success outcome is
 * reported as success. Any other outcome, including a local error, is reported under the
 * compare-server or compare-network domain.
 */
package com.webank.facelight.ui.callback;

import android.view.KeyEvent;
import android.view.View;

import com.webank.facelight.R;
import com.webank.facelight.contants.WbFaceError;
import com.webank.facelight.contants.WbFaceVerifyResult;

class ResultKeyListener implements View.OnKeyListener {
    final FaceResultFragment outer;

    ResultKeyListener(FaceResultFragment fragment) {
        this.outer = fragment;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returns true only when this call handled the back key. Other keys, key-down events, and
        // presses after finished is set all return false, so default handling runs.
        boolean consumed = false;
        // Acts once, on release of the back key.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (!this.outer.finished) {
                    this.outer.finished = true;
                    // Success returns true at once. The result carries sign, liveRate and
                    // similarity but not userImageString, unlike the complete button.
                    if (this.outer.isSuccess) {
                        this.outer.sdk.setIsFinishedVerify(true);

                        if (this.outer.sdk.getWbFaceVerifyResultListener() != null) {
                            WbFaceVerifyResult wbFaceVerifyResult = new WbFaceVerifyResult();
                            wbFaceVerifyResult.setIsSuccess(true);
                            wbFaceVerifyResult.setSign(this.outer.sign);
                            wbFaceVerifyResult.setLiveRate(this.outer.liveRate);
                            wbFaceVerifyResult.setSimilarity(this.outer.similarity);
                            wbFaceVerifyResult.setError(null);
                            this.outer.sdk.getWbFaceVerifyResultListener().onFinish(wbFaceVerifyResult);
                        }

                        if (this.outer.getActivity() != null) {
                            this.outer.getActivity().finish();
                        }

                        return true;
                    }

                    // Without an activity nothing is reported, but the key is still consumed and
                    // finished stays true.
                    if (this.outer.getActivity() != null) {
                        this.outer.sdk.setIsFinishedVerify(true);

                        if (this.outer.sdk.getWbFaceVerifyResultListener() != null) {
                            WbFaceVerifyResult wbFaceVerifyResult = new WbFaceVerifyResult();
                            wbFaceVerifyResult.setIsSuccess(false);
                            wbFaceVerifyResult.setSign(this.outer.sign);
                            wbFaceVerifyResult.setLiveRate(this.outer.liveRate);
                            wbFaceVerifyResult.setSimilarity(this.outer.similarity);
                            WbFaceError wbFaceError = new WbFaceError();

                            // Codes 51100 and 51200 go to the network domain with a fixed
                            // request-failure description from getResString. Any other code, null
                            // included, goes to the compare-server domain with faceMsg as the
                            // description.
                            if (!"51100".equals(this.outer.faceCode) && !"51200".equals(this.outer.faceCode)) {
                                wbFaceError.setDomain("WBFaceErrorDomainCompareServer");
                                wbFaceError.setCode(this.outer.faceCode);
                                wbFaceError.setDesc(this.outer.faceMsg);
                            } else {
                                wbFaceError.setDomain("WBFaceErrorDomainCompareNetwork");
                                wbFaceError.setCode(this.outer.faceCode);
                                wbFaceError.setDesc(this.outer.getResString(R.string.wbcf_request_fail));
                            }

                            // faceMsg is the reason in both domains.
                            wbFaceError.setReason(this.outer.faceMsg);
                            wbFaceVerifyResult.setError(wbFaceError);
                            this.outer.sdk.getWbFaceVerifyResultListener().onFinish(wbFaceVerifyResult);
                        }

                        this.outer.getActivity().finish();
                    }

                    consumed = true;
                }
            }
        }
        return consumed;
    }
}
