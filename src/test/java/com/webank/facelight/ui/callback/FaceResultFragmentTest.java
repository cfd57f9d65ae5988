/*
 * Starts FaceVerifyActivity with the extras a finished upload leaves and checks the result screen
 * and what its buttons report. All tests share the SDK singleton: listen resets its retry count
 * and installs a listener that appends every result to a list, so the number of reports can be
 * asserted. open creates and resumes the activity, then drains the main looper before any view is
 * read.
 */
package com.webank.facelight.ui.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.webank.facelight.R;
import com.webank.facelight.contants.WbFaceError;
import com.webank.facelight.contants.WbFaceVerifyResult;
import com.webank.facelight.tools.WbCloudFaceVerifySdk;
import com.webank.facelight.ui.FaceVerifyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The result screen: what it shows for a bundle, and what its buttons report to the SDK's listener. */
@RunWith(RobolectricTestRunner.class)
public class FaceResultFragmentTest {
    private final List<WbFaceVerifyResult> results = new ArrayList<>();
    private final WbCloudFaceVerifySdk sdk = WbCloudFaceVerifySdk.getInstance();
    private FaceVerifyActivity activity;

    @Before
    public void listen() {
        // The singleton keeps its retry count from test to test, so each test starts from 0.
        sdk.setRetryCount(0);
        sdk.setWbFaceVerifyResultListener(results::add);
    }

    private void open(boolean success, boolean localError, String faceCode, String faceMsg, String isRetry) {
        // isRetry is a string: "1" lets a server failure offer retry, "0" doesn't; faceShowMsg is
        // always "shown", so a test can tell which message the screen chose.
        Intent intent = new Intent().putExtra("FACE_UPLOAD_VERIFY_SUCCESS", success).putExtra("faceLocalError", localError)
                .putExtra("faceCode", faceCode).putExtra("faceMsg", faceMsg).putExtra("faceShowMsg", "shown")
                .putExtra("isRetry", isRetry).putExtra("sign", "S1");
        // setup() runs create, start, resume and visible, so the fragment's views exist when they
        // are looked up.
        activity = Robolectric.buildActivity(FaceVerifyActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TextView text(int id) {
        return activity.findViewById(id);
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void successCompletesOnce() {
        open(true, false, "0", "ok", null);
        assertEquals(activity.getString(R.string.wbcf_verify_success), text(R.id.tip_type).getText().toString());
        assertTrue(shown(R.id.verify_result_sucess) && shown(R.id.complete_button));
        assertFalse(shown(R.id.verify_result_fail) || shown(R.id.reasonLl));

        text(R.id.complete_button).performClick();
        // The second click must not report again: two clicks, one result.
        text(R.id.complete_button).performClick();
        assertEquals(1, results.size());
        assertTrue(results.get(0).isSuccess());
        assertEquals("S1", results.get(0).getSign());
        assertNull(results.get(0).getError());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverFailureSplitsReasonAndExitsInServerDomain() {
        // The message splits at semicolons: the first piece goes to reason, the second to reason2,
        // and the rest, its semicolons removed, to reason3, so "c;d" shows as "cd".
        open(false, false, "66660004", "a;b;c;d", "1");
        assertEquals("a", text(R.id.reason).getText().toString());
        assertEquals("b", text(R.id.reason2).getText().toString());
        assertEquals("cd", text(R.id.reason3).getText().toString());
        assertTrue(shown(R.id.verify_result_fail) && shown(R.id.retry_button) && shown(R.id.exit_button));

        text(R.id.exit_button).performClick();
        WbFaceError error = results.get(0).getError();
        assertFalse(results.get(0).isSuccess());
        assertEquals("WBFaceErrorDomainCompareServer", error.getDomain());
        assertEquals("66660004", error.getCode());
        assertEquals("a;b;c;d", error.getDesc());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverFailureWithOneSemicolonShowsTwoReasons() {
        open(false, false, "66660004", "a;b", "1");
        assertEquals("a", text(R.id.reason).getText().toString());
        assertEquals("b", text(R.id.reason2).getText().toString());
        // With one semicolon there is no third piece, and reason3 stays empty.
        assertEquals("", text(R.id.reason3).getText().toString());
    }

    @Test
    public void requestFailureWithoutRetryExitsInNetworkDomain() {
        // Code 51100 with isRetry "0" expects the generic request-failure text instead of faceMsg,
        // and no retry button.
        open(false, false, "51100", "code=5msg=timeout", "0");
        String requestFail = activity.getString(R.string.wbcf_request_fail);
        assertEquals(requestFail, text(R.id.reason).getText().toString());
        assertFalse(shown(R.id.retry_button) || shown(R.id.reason2));
        assertEquals(activity.getString(R.string.wbcf_quit_verify), text(R.id.exit_button).getText().toString());

        text(R.id.exit_button).performClick();
        WbFaceError error = results.get(0).getError();
        assertEquals("WBFaceErrorDomainCompareNetwork", error.getDomain());
        // Here the description is that localized text, and the server's raw message moves to the
        // reason.
        assertEquals(requestFail, error.getDesc());
        assertEquals("code=5msg=timeout", error.getReason());
    }

    @Test
    public void localFailureShowsItsMessageAndReportsNativeDomain() {
        // Even with the retry count at 3, a local error offers no retry.
        sdk.setRetryCount(3);
        open(false, true, "41005", "raw", "1");
        // A local error shows faceShowMsg; the reported error has it as description and faceMsg as
        // reason.
        assertEquals("shown", text(R.id.reason).getText().toString());
        assertFalse(shown(R.id.retry_button));

        text(R.id.exit_button).performClick();
        WbFaceError error = results.get(0).getError();
        assertEquals("WBFaceErrorDomainNativeProcess", error.getDomain());
        assertEquals("shown", error.getDesc());
        assertEquals("raw", error.getReason());
    }

    @Test
    public void retryCountsAndGoesBackToLivenessWithoutReporting() {
        open(false, false, "66660004", "no match", "1");
        text(R.id.retry_button).performClick();
        // The looper is idled so that anything the retry posted, such as the fragment change
        // checked below, has run.
        shadowOf(Looper.getMainLooper()).idle();
        // Retrying raises the count from 0 to 1, reports nothing and returns to
        // FaceVerifyFragment.
        assertEquals(1, sdk.getRetryCount());
        assertTrue(results.isEmpty());
        assertTrue(activity.getFragmentManager().findFragmentById(android.R.id.content) instanceof FaceVerifyFragment);
    }
}
