/*
 * The SurfaceView's callback drives the camera: surfaceCreated opens camera 0 and starts a preview
 * that sends frames here, and the first frame accepted ends the screen. closeCamera is the one
 * release path, used on failure, on surface loss and after the picture, and its null check makes
 * repeat calls harmless.
 */
package com.renletro.cordova.pertraitbodycheck.activity;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.renletro.cordova.pertraitbodycheck.in.AfterPictureCallBack;
import com.renletro.cordova.pertraitbodycheck.in.CollectInfoInstance;
import com.renletro.esaleb.coop.guijianbao_pos.R;

import java.io.ByteArrayOutputStream;

/**
 * Takes the portrait picture before the liveness check: the first camera frame is kept as a Base64
 * JPEG in CollectInfoInstance, and the screen reports 100 to the plugin.
 */
public class PictureActivity extends BaseActivity implements AfterPictureCallBack, SurfaceHolder.Callback,
        Camera.PreviewCallback {
    private static final String TAG = "PictureActivity";
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture);
        ((SurfaceView) findViewById(R.id.picture_preview)).getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open(0);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "camera is not available", e);
            // Any failure, such as no camera or one held elsewhere, closes what was opened and
            // finishes without setting a result, so the caller sees RESULT_CANCELED.
            closeCamera();
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        closeCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        // Frames still queued after closeCamera come from the released camera while camera is
        // null, so they are ignored.
        if (frameCamera != camera) {
            return;
        }
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The bytes are taken as NV21, the preview's default format, and the whole frame is
        // compressed at quality 90.
        new YuvImage(data, ImageFormat.NV21, size.width, size.height, null)
                .compressToJpeg(new Rect(0, 0, size.width, size.height), 90, jpeg);
        // Stored before finishing, so the value is in place when the caller handles result 100.
        CollectInfoInstance.getInstance().setStrPhotoBase64(Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
        afterTakePicture();
    }

    @Override
    public void afterTakePicture() {
        closeCamera();
        setResult(100);
        finish();
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is cleared before stopping, so no frame reaches onPreviewFrame after
            // release.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
