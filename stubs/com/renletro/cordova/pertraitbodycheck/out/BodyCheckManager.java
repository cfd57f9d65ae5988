/*
 * Stand-in for the body-check SDK (pertraitbodycheck.out.BodyCheckManager), a vendor liveness
 * library that can't be had here. It checks the plain way: it shows the camera in the given layout
 * and counts the frames that differ from the one before (a living person moves; a photo doesn't).
 * actCount moving frames and pictureNum pictures pass; thirty frames an action without them fail.
 * The packaged data is the first picture as a Base64 JPEG. The kind, difficulty and tick of the
 * actions belong to the vendor's own checks, which it doesn't make.
 */
package com.renletro.cordova.pertraitbodycheck.out;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class BodyCheckManager implements BodyCheckBaseInterface, SurfaceHolder.Callback, Camera.PreviewCallback {
    private final Context context;
    private int pictureNum = 1;
    private int actCount = 1;
    private BodyServerOutCallBack callBack;
    private SurfaceView view;
    private SurfaceHolder holder;
    private Camera camera;
    private final List<Bitmap> bmps = new ArrayList<>();
    private String packagedData;
    private int[] lastLuma;
    private int frames;
    private int moves;
    private boolean done;

    public BodyCheckManager(Context context) {
        this.context = context;
    }

    public void setPictureNum(int pictureNum) {
        this.pictureNum = pictureNum;
    }

    public void setActType(int actType) {
    }

    public void setActCount(int actCount) {
        this.actCount = actCount;
    }

    public void setActDifficult(int actDifficult) {
    }

    public void isOpenTick(boolean openTick) {
    }

    public void setOutCallBack(BodyServerOutCallBack callBack) {
        this.callBack = callBack;
    }

    public void show(LinearLayout parent) {
        if (view == null) {
            view = new SurfaceView(context);
            view.getHolder().addCallback(this);
            parent.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        } else if (holder != null) {
            openCamera();
        }
    }

    public void pause() {
        closeCamera();
    }

    public List<Bitmap> getBmpList() {
        return bmps;
    }

    public String getPackagedData() {
        return packagedData;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        holder = null;
        closeCamera();
    }

    private void openCamera() {
        if (done || camera != null) {
            return;
        }
        try {
            camera = Camera.open(0);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            closeCamera();
            end(false);
        }
    }

    private void closeCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        if (done || frameCamera != camera) {
            return;
        }
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        frames++;
        // Luma on a 32 by 24 grid; a mean change of over 4 levels counts as a move.
        int[] luma = new int[32 * 24];
        long change = 0;
        for (int i = 0; i < luma.length; i++) {
            luma[i] = data[(i / 32) * size.height / 24 * size.width + (i % 32) * size.width / 32] & 0xff;
            change += lastLuma == null ? 0 : Math.abs(luma[i] - lastLuma[i]);
        }
        if (lastLuma != null && change > 4L * luma.length) {
            moves++;
        }
        lastLuma = luma;
        if (bmps.size() < pictureNum && frames % 3 == 1) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            new YuvImage(data, ImageFormat.NV21, size.width, size.height, null)
                    .compressToJpeg(new Rect(0, 0, size.width, size.height), 90, jpeg);
            byte[] bytes = jpeg.toByteArray();
            bmps.add(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            if (packagedData == null) {
                packagedData = Base64.encodeToString(bytes, Base64.NO_WRAP);
            }
        }
        if (moves >= actCount && bmps.size() >= pictureNum) {
            end(true);
        } else if (frames > 30 * actCount) {
            end(false);
        }
    }

    private void end(boolean passed) {
        done = true;
        closeCamera();
        if (callBack != null) {
            callBack.detectionOk(passed);
        }
    }
}
