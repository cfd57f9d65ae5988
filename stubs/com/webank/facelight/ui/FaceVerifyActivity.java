package com.webank.facelight.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.webank.facelight.ui.callback.FaceResultFragment;
import com.webank.facelight.ui.callback.FaceVerifyFragment;
import com.webank.facelight.ui.component.ConfirmDialog;

/**
 * Stand-in for the face-verification SDK's host activity (the vendor SDK can't be had): it shows
 * the liveness screen or the result screen. Started with a result bundle (one that holds
 * FACE_UPLOAD_VERIFY_SUCCESS), it opens on the result screen, since the camera and liveness
 * engine that lead there can't be had.
 */
public class FaceVerifyActivity extends Activity {
    public enum FragmentType {
        FaceLiveFragment, FaceResultFragment
    }

    ConfirmDialog dialog;
    String failReason;

    /** Keeps why verification can't go on, such as a refused permission. */
    static void access$2800(FaceVerifyActivity activity, String reason) {
        activity.failReason = reason;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        boolean result = extras != null && extras.containsKey("FACE_UPLOAD_VERIFY_SUCCESS");
        switchFragment(result ? FragmentType.FaceResultFragment : FragmentType.FaceLiveFragment, extras);
    }

    public void switchFragment(FragmentType type, Bundle arguments) {
        Fragment fragment = type == FragmentType.FaceResultFragment ? new FaceResultFragment() : new FaceVerifyFragment();
        fragment.setArguments(arguments);
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
}
