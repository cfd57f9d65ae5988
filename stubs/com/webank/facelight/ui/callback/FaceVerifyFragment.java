package com.webank.facelight.ui.callback;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.youtufacelive.YTPreviewHandlerThread;
import com.tencent.youtufacelive.YTPreviewMask;
import com.webank.facelight.tools.WbCloudFaceVerifySdk;
import com.webank.facelight.ui.FaceVerifyActivity;
import com.webank.facelight.ui.FaceVerifyStatus;
import com.webank.facelight.ui.component.HeadBorderView;
import com.webank.mbank.wecamera.preview.Frame;
import com.webank.normal.thread.ThreadOperate;
import com.webank.normal.tools.WLogger;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the face-verification SDK's liveness screen (the vendor SDK, its camera and its
 * liveness engine can't be had): the fields and steps that the handlers in this package use. Its
 * views are left to the vendor's camera flow; its ends hand over to FaceResultFragment with the
 * bundle that that screen reads.
 */
public class FaceVerifyFragment extends Fragment {
    static final String TAG = "FaceVerifyFragment";

    /** Shows a blurred still, or sizes itself to the camera preview. */
    static class PreviewView extends ImageView {
        PreviewView(Context context) {
            super(context);
        }

        void setBlurImageView(Bitmap bitmap) {
            setImageBitmap(bitmap);
        }

        void showBlurImage() {
            setVisibility(View.VISIBLE);
        }

        void setPreviewSize(int width, int height) {
            setMinimumWidth(width);
            setMinimumHeight(height);
        }
    }

    /** Shows the liveness step, and its animation. */
    static class LiveStateView extends View {
        int state;

        LiveStateView(Context context) {
            super(context);
        }

        void setState(int state) {
            this.state = state;
        }

        void cancel() {
            clearAnimation();
        }
    }

    /** A tip for the user: a code and a message. */
    static class Tip {
        int code;
        String message;

        void setCode(int code) {
            this.code = code;
        }

        void setMessage(String message) {
            this.message = message;
        }
    }

    /** The last light reading, and the level below which the light is too dark. */
    static class LightDetector {
        float lux;
        boolean lightSensor;
        String lightLux;

        void setLux(float lux) {
            this.lux = lux;
        }

        boolean isLightSensor() {
            return lightSensor;
        }

        String getLightLux() {
            return lightLux;
        }
    }

    /** Moves the verification on to another step. */
    class StatusManager {
        void changeStatus(FaceVerifyStatus.Status status) {
            faceVerifyStatus.setStatus(status);
        }
    }

    WbCloudFaceVerifySdk sdkManager = WbCloudFaceVerifySdk.getInstance();
    final FaceVerifyStatus faceVerifyStatus = new FaceVerifyStatus();
    final StatusManager statusManager = new StatusManager();
    final Tip tipView = new Tip();
    final LightDetector lightDetector = new LightDetector();
    TextView tipText;
    TextView tipTextView;
    TextView promptText;
    TextView debugText;
    View promptView;
    View lightMaskView;
    View previewContainer;
    YTPreviewMask previewMask;
    HeadBorderView faceView;
    PreviewView previewView;
    PreviewView previewSizeSetter;
    LiveStateView animationView;
    LiveStateView liveStateView;
    YTPreviewHandlerThread previewThread;
    Handler previewHandler;
    List<Camera.Area> meteringAreas;
    int liveState;
    int maskState;
    int previewWidth;
    int previewHeight;
    int cameraId;
    int cameraFacing;
    int cameraOrientation;
    boolean isTooDark;
    boolean liveStarted;
    boolean uploadReady;
    String faceCode;
    String faceMsg;
    String sign;
    String retry = "1";
    String liveRate;
    String similarity;
    String h264Path;
    String luxText;
    String uploadData;
    String resultCode;
    String errorCode;
    String errorMessage;

    /** A camera error: ends as a local error. */
    static void access$3400(FaceVerifyFragment fragment, int code, String message) {
        fragment.resultCode = String.valueOf(code);
        fragment.errorCode = message;
        fragment.errorMessage = message;
        fragment.notifyError("WBFaceErrorDomainNativeProcess");
    }

    /** A preview frame, as it arrives. */
    static void access$3900(FaceVerifyFragment fragment, Frame frame) {
    }

    /** A preview frame, on a worker thread. */
    static void access$4400(FaceVerifyFragment fragment, Frame frame) {
    }

    /** The compare failed: shows the server's or the network's failure. */
    static void access$5800(FaceVerifyFragment fragment, String domain) {
        WLogger.d(TAG, "compare failed, domain=" + domain);
        fragment.showResult(false, false);
    }

    /** The compare passed. */
    static void access$7300(FaceVerifyFragment fragment, String token) {
        fragment.showResult(true, false);
    }

    /** The liveness step failed here on the device. */
    void notifyError(String domain) {
        WLogger.d(TAG, "local error, domain=" + domain);
        showResult(false, true);
    }

    private void showResult(boolean success, boolean localError) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("FACE_UPLOAD_VERIFY_SUCCESS", success);
        bundle.putBoolean("faceLocalError", localError);
        bundle.putString("faceShowMsg", errorMessage);
        bundle.putString("faceCode", localError ? resultCode : faceCode);
        bundle.putString("faceMsg", localError ? errorCode : faceMsg);
        bundle.putString("sign", sign);
        bundle.putString("liveRate", liveRate);
        bundle.putString("similiraty", similarity);
        bundle.putString("isRetry", retry);
        if (getActivity() != null) {
            ((FaceVerifyActivity) getActivity()).switchFragment(FaceVerifyActivity.FragmentType.FaceResultFragment, bundle);
        }
    }

    int resolveColor(int colorId) {
        return getResources().getColor(colorId);
    }

    boolean canUpload() {
        return uploadReady && liveStarted;
    }

    void checkCameraParameters(Camera.Parameters parameters) {
    }

    void setCameraDisplayOrientation(Camera camera, int orientation) {
        camera.setDisplayOrientation(orientation);
    }

    void onCameraReady() {
        ThreadOperate.runOnUiThread(new PreviewLayoutTask(this));
    }

    void showTip(Tip tip) {
        WLogger.d(TAG, "tip " + tip.code + ": " + tip.message);
    }

    void updateMaskState(int state) {
    }

    void updateLiveState(int state) {
    }

    void startFaceCapture() {
    }

    void stopCapture() {
    }

    void releaseCapture() {
        ThreadOperate.runOnUiThread(new QuitThreadTask(this));
    }

    void saveBestImage(Bitmap bitmap) {
    }

    void drawMeteringRect(Rect rect) {
        ThreadOperate.runOnUiThread(new MeteringRectTask(this, Collections.singletonList(new Camera.Area(rect, 1000))));
    }

    void setMeteringRects(List rects) {
        meteringAreas = rects;
    }

    void setLightMaskVisibility(int visibility) {
        ThreadOperate.runOnUiThread(new VisibilityTask(this, visibility));
    }
}
