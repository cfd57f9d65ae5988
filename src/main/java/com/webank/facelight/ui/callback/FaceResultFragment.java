/*
 * Shows the outcome of a face verification and reports it to the SDK's result listener. onCreate
 * copies the outcome fields from the fragment arguments, and initViews inflates the layout;
 * setupViews then picks one of three screens: local failure, success or server failure. Button
 * clicks, and the back key through ResultKeyListener, each report a WbFaceVerifyResult and close
 * the activity, or restart live detection for a retry. The finished flag, shared with
 * ResultKeyListener, lets only the first of these actions take effect.
 */
package com.webank.facelight.ui.callback;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.webank.facelight.R;
import com.webank.facelight.contants.WbFaceError;
import com.webank.facelight.contants.WbFaceVerifyResult;
import com.webank.facelight.tools.WbCloudFaceVerifySdk;
import com.webank.facelight.ui.FaceVerifyActivity;
import com.webank.normal.tools.WLogger;

public class FaceResultFragment extends BaseFragment {
    private TextView completeButton;
    private ImageView failIcon;
    private TextView reason;
    private TextView reason2;
    private TextView reason3;
    private LinearLayout reasonLl;
    private TextView retryButton;
    private ImageView successIcon;
    private TextView tipType;
    private TextView exitButton;
    private int errorCode;
    /**
     * Error code from the verification. The values 51100 and 51200 are treated as network
     * failures; all other codes are treated as server rejections.
     */
    String faceCode;
    /**
     * Server message, which may hold up to three reasons separated by semicolons, as parsed in
     * showServerFailView.
     */
    String faceMsg;
    /**
     * String flag from the arguments. The value "0" hides retry and restyles exit as the main quit
     * action.
     */
    private String isRetry;
    /**
     * Package-visible so ResultKeyListener can choose between reporting success and reporting
     * failure.
     */
    boolean isSuccess;
    String liveRate;
    String sign;
    private String showMsg;
    String similarity;
    WbCloudFaceVerifySdk sdk;
    /**
     * Marks a failure detected on the device; it is reported under the native-process error domain
     * with showMsg as its description.
     */
    private boolean isLocalError;
    private String userImageString;
    /**
     * Set by the first completing action, whether a button here or the back key, so a double tap
     * cannot report twice or switch fragments twice.
     */
    boolean finished;

    /**
     * Must run after addLayout, because every lookup here reads ids from the inflated layout. The
     * three buttons are fetched with findViewWithClick, and their ids are the ones handled in
     * onClick.
     */
    private void setupViews() {
        this.successIcon = (ImageView) this.findView(R.id.verify_result_sucess);
        this.failIcon = (ImageView) this.findView(R.id.verify_result_fail);
        this.tipType = (TextView) this.findView(R.id.tip_type);
        this.reasonLl = (LinearLayout) this.findView(R.id.reasonLl);
        this.reason = (TextView) this.findView(R.id.reason);
        this.reason2 = (TextView) this.findView(R.id.reason2);
        this.reason3 = (TextView) this.findView(R.id.reason3);
        this.completeButton = (TextView) this.findViewWithClick(R.id.complete_button);
        this.retryButton = (TextView) this.findViewWithClick(R.id.retry_button);
        this.exitButton = (TextView) this.findViewWithClick(R.id.exit_button);
        // A local error takes precedence even if the success flag is also set.
        if (this.isLocalError) {
            this.showLocalFailView();
        } else if (this.isSuccess) {
            this.showSuccessView();
        } else {
            this.showServerFailView();
        }
    }

    /**
     * Shows only the success text, icon and complete button. The retry and exit buttons are not
     * touched here.
     */
    private void showSuccessView() {
        this.tipType.setText(R.string.wbcf_verify_success);
        this.successIcon.setVisibility(View.VISIBLE);
        this.reasonLl.setVisibility(View.GONE);
        this.completeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shows showMsg, the user-facing text, in the first reason line only. faceCode and faceMsg are
     * only logged.
     */
    private void showLocalFailView() {
        this.tipType.setText(R.string.wbcf_verify_failed);
        this.failIcon.setVisibility(android.view.View.VISIBLE);
        // With isRetry "0", retry is hidden and exit is styled as the primary button. Otherwise
        // retry is offered while fewer than 3 retries have been used, so a count of 2 shows it and
        // 3 hides it.
        if (this.isRetry.equals("0")) {
            this.retryButton.setVisibility(View.GONE);
            this.exitButton.setText(R.string.wbcf_quit_verify);
            this.exitButton.setTextColor(this.getResources().getColor(R.color.wbcf_white));
            this.exitButton.setBackgroundResource(R.drawable.wbcf_button_bg);
        } else {
            int count = this.sdk.getRetryCount();
            if (count < 3) {
                this.retryButton.setVisibility(View.VISIBLE);
            } else {
                this.retryButton.setVisibility(View.GONE);
            }
        }
        this.exitButton.setVisibility(View.VISIBLE);
        WLogger.d("FaceResultFragment", "\u672c\u5730\u9519\u8bef\uff01errorCode=" + this.faceCode + "; errorMsg=" + this.faceMsg + "; showMsg=" + this.showMsg);
        this.reason.setText(this.showMsg);
        this.reason2.setVisibility(View.GONE);
        this.reason3.setVisibility(View.GONE);
    }

    /**
     * Returns an empty string instead of reading resources when the fragment is not attached,
     * because getResources needs an attached host.
     */
    final String getResString(int stringId) {
        String result;
        android.content.res.Resources resources;
        if (this.isAdded()) {
            resources = this.getResources();
            result = resources.getString(stringId);
        } else {
            result = "";
            WLogger.e("FaceResultFragment", "the faceRecordFragment is not attached to Activity");
        }
        return result;

    }

    /**
     * Chooses the reason text from faceCode. Network codes get a fixed request-failure string,
     * other codes show faceMsg split on semicolons, and a null code or message falls back to a
     * generic error string.
     */
    private void showServerFailView() {
        this.tipType.setText(R.string.wbcf_verify_failed);
        this.failIcon.setVisibility(android.view.View.VISIBLE);
        // Uses the same retry and exit button rule as showLocalFailView.
        if (this.isRetry.equals("0")) {
            this.retryButton.setVisibility(android.view.View.GONE);
            this.exitButton.setText(R.string.wbcf_quit_verify);
            this.exitButton.setTextColor(this.getResources().getColor(R.color.wbcf_white));
            this.exitButton.setBackgroundResource(R.drawable.wbcf_button_bg);
        } else {
            int count = this.sdk.getRetryCount();
            if (count < 3) {
                this.retryButton.setVisibility(View.VISIBLE);
            } else {
                this.retryButton.setVisibility(View.GONE);
            }
        }
        this.exitButton.setVisibility(android.view.View.VISIBLE);
        // Null is checked before equals is called, since the later branches dereference faceCode.
        if (this.faceCode != null) {
            if (this.faceCode.equals("51100") || this.faceCode.equals("51200")) {
                WLogger.d("FaceResultFragment", "faceCode=" + this.faceCode + ";faceMsg=" + this.faceMsg);
                this.reason.setText(this.getResString(R.string.wbcf_request_fail));
                this.reason2.setVisibility(View.GONE);
                this.reason3.setVisibility(View.GONE);
            } else if (this.faceMsg != null) {
                // Example: "A;B;C;D" gives i=1, reason1 "A" and temp "B;C;D", then j=1, reason2
                // "B" and reason3 "C;D". For "A;B", j is -1, so reason2 is "B" and reason3 is
                // empty.
                if (this.faceMsg.contains(";")) {
                    int i = this.faceMsg.indexOf(";");
                    String reason1 = this.faceMsg.substring(0, i);
                    String temp = this.faceMsg.substring(i + 1);
                    WLogger.d("FaceResultFragment", "i=" + i + " ;reason1=" + reason1 + " ;temp=" + temp);
                    int j = temp.indexOf(";");
                    String reason2 = j < 0 ? temp : temp.substring(0, j);
                    String reason3 = j < 0 ? "" : temp.substring(j + 1);

                    WLogger.d("FaceResultFragment", "i=" + j + " ;reason2=" + reason2 + " ;temp=" + reason3);

                    // Later semicolons are removed, so "C;D" is shown as "CD" on the third line.
                    reason3 = reason3.replaceAll(";", "");
                    WLogger.d("FaceResultFragment", "i=" + j + " ;reason3=" + reason3);
                    this.reason.setText(reason1);
                    this.reason2.setText(reason2);
                    this.reason3.setText(reason3);
                } else {
                    this.reason.setText(this.faceMsg);
                    this.reason2.setVisibility(View.GONE);
                    this.reason3.setVisibility(View.GONE);
                }
            } else {
                WLogger.e("FaceResultFragment", "faseMsg is null\uff01");
                this.reason.setText(this.getResString(R.string.wbcf_error_msg));
                this.reason2.setVisibility(View.GONE);
                this.reason3.setVisibility(View.GONE);
            }
        } else {
            WLogger.e("FaceResultFragment", "FaceResultView showFailView,faceCode is null\uff01");
            this.reason.setText(this.getResString(R.string.wbcf_error_msg));
            this.reason2.setVisibility(View.GONE);
            this.reason3.setVisibility(View.GONE);
        }
    }


    /**
     * Makes the root view focusable and focused so its key listener receives back-key events. It
     * runs from onResume, so focus is taken again each time the fragment returns.
     */
    private void setupBackKey() {
        this.getView().setFocusableInTouchMode(true);
        this.getView().requestFocus();
        this.getView().setOnKeyListener(new ResultKeyListener(this));
    }

    @Override
    public void initViews() {
        // The layout must be added before setupViews looks up its views.
        this.addLayout(R.layout.wbcf_verify_result_layout);
        this.hideTitleBar();
        this.setupViews();
    }

    @Override
    public void onClick(View v) {
        // The bundle is only filled and used by the retry branch.
        Bundle bundle = new Bundle();
        int i = v.getId();
        // Reports success with sign, liveRate, similarity and userImageString and no error, then
        // finishes the activity if one is attached.
        if (i == R.id.complete_button) {
            if (!this.finished) {
                this.finished = true;
                // The SDK is marked finished before the listener is called.
                this.sdk.setIsFinishedVerify(true);
                if (this.sdk.getWbFaceVerifyResultListener() != null) {
                    WbFaceVerifyResult wbFaceVerifyResult = new WbFaceVerifyResult();
                    wbFaceVerifyResult.setIsSuccess(true);
                    wbFaceVerifyResult.setSign(this.sign);
                    wbFaceVerifyResult.setLiveRate(this.liveRate);
                    wbFaceVerifyResult.setSimilarity(this.similarity);
                    wbFaceVerifyResult.setUserImageString(this.userImageString);
                    wbFaceVerifyResult.setError(null);
                    this.sdk.getWbFaceVerifyResultListener().onFinish(wbFaceVerifyResult);
                }

                if (this.getActivity() != null) {
                    this.getActivity().finish();
                }
            }
        } else {
            if (i == R.id.retry_button) {
                if (!this.finished) {
                    this.finished = true;
                    // The retry count on the SDK is incremented before switching. Going from 2 to
                    // 3 makes both failure views hide retry on the next result screen.
                    int count = this.sdk.getRetryCount();
                    WLogger.d("FaceResultFragment", "origin retryCount=" + count);
                    count += 1;
                    WLogger.d("FaceResultFragment", "after click retryCount=" + count);
                    this.sdk.setRetryCount(count);
                    // Marks the switch to FaceLiveFragment as a retry.
                    bundle.putBoolean("isTryAgain", true);
                    ((FaceVerifyActivity) this.getActivity()).switchFragment(FaceVerifyActivity.FragmentType.FaceLiveFragment, bundle);
                }
                return;
            } else if (i == R.id.exit_button) {
                if (!this.finished) {
                    this.finished = true;
                    // Without an activity, exit only sets finished: nothing is reported and
                    // nothing closes.
                    if (this.getActivity() != null) {
                        this.sdk.setIsFinishedVerify(true);

                        // Local errors use the native-process domain with showMsg as the
                        // description. Server errors with 51100 or 51200 use the network domain
                        // with a fixed request-failure description; all other codes use the
                        // compare-server domain with faceMsg. faceMsg is the reason in every case.
                        if (this.isLocalError) {
                            if (this.sdk.getWbFaceVerifyResultListener() != null) {
                                WbFaceVerifyResult wbFaceVerifyResult = new WbFaceVerifyResult();
                                wbFaceVerifyResult.setIsSuccess(false);
                                wbFaceVerifyResult.setSign(this.sign);
                                wbFaceVerifyResult.setLiveRate(this.liveRate);
                                wbFaceVerifyResult.setSimilarity(this.similarity);
                                WbFaceError wbFaceError = new WbFaceError();
                                wbFaceError.setDomain("WBFaceErrorDomainNativeProcess");
                                wbFaceError.setCode(this.faceCode);
                                wbFaceError.setDesc(this.showMsg);
                                wbFaceError.setReason(this.faceMsg);
                                wbFaceVerifyResult.setError(wbFaceError);
                                this.sdk.getWbFaceVerifyResultListener().onFinish(wbFaceVerifyResult);
                            }
                        } else {
                            if (this.sdk.getWbFaceVerifyResultListener() != null) {
                                WbFaceVerifyResult wbFaceVerifyResult = new WbFaceVerifyResult();
                                wbFaceVerifyResult.setIsSuccess(false);
                                wbFaceVerifyResult.setSign(this.sign);
                                wbFaceVerifyResult.setLiveRate(this.liveRate);
                                wbFaceVerifyResult.setSimilarity(this.similarity);
                                WbFaceError wbFaceError = new WbFaceError();
                                if (!"51100".equals(this.faceCode) && !"51200".equals(this.faceCode)) {
                                    wbFaceError.setDomain("WBFaceErrorDomainCompareServer");
                                    wbFaceError.setCode(this.faceCode);
                                    wbFaceError.setDesc(this.faceMsg);
                                } else {
                                    wbFaceError.setDomain("WBFaceErrorDomainCompareNetwork");
                                    wbFaceError.setCode(this.faceCode);
                                    wbFaceError.setDesc(this.getResString(R.string.wbcf_request_fail));
                                }
                                wbFaceError.setReason(this.faceMsg);
                                wbFaceVerifyResult.setError(wbFaceError);
                                this.sdk.getWbFaceVerifyResultListener().onFinish(wbFaceVerifyResult);
                            }
                        }

                        // The activity finishes even when no result listener is registered.
                        this.getActivity().finish();
                    }
                }
            }
            return;
        }
        return;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK singleton holds the retry count, the finished-verify flag and the result
        // listener that this screen shares with the rest of the flow.
        this.sdk = WbCloudFaceVerifySdk.getInstance();
        // Without arguments, every field keeps its default: false flags and null strings, so
        // setupViews takes the server-failure path.
        if (this.getArguments() != null) {
            Bundle bundle = this.getArguments();
            this.isSuccess = bundle.getBoolean("FACE_UPLOAD_VERIFY_SUCCESS");
            this.isLocalError = bundle.getBoolean("faceLocalError");
            this.showMsg = bundle.getString("faceShowMsg");
            this.errorCode = bundle.getInt("errorCode");
            this.faceCode = bundle.getString("faceCode");
            this.faceMsg = bundle.getString("faceMsg");
            this.sign = bundle.getString("sign");
            this.liveRate = bundle.getString("liveRate");
            // Similarity is read under the key "similiraty", which the sender must use exactly.
            this.similarity = bundle.getString("similiraty");
            this.isRetry = bundle.getString("isRetry");
            this.userImageString = bundle.getString("userImageString");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reinstalls the back-key listener and focus on every resume.
        this.setupBackKey();
    }
}
