/*
 * Shows the live camera image on a surface and passes each preview frame to the ArCamera
 * singleton, reporting results through a Handler that the owner sets. When the surface is created,
 * getCameraInstance reads the screen orientation, resets the done state and opens the camera on a
 * separate handler thread. It blocks until that open finishes, then attaches the preview to this
 * view. onPreviewFrame turns each NV21 frame into an upright Bitmap and, chosen by businessFlag,
 * either looks for a face (0) or runs liveness detection (1). A final result sets isDone, so later
 * frames are skipped until resetStatus runs; surfaceDestroyed or disconnectCamera releases the
 * camera.
 */
package com.renletro.cordova.srfacecheck;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.renletro.integrationterminallibrary.instances.ArCamera;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "CameraPreview";

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    private SurfaceHolder mHolder;
    /**
     * Passed to livedetect as its last argument. It is true for the first frame of a run and is
     * cleared after a frame that returns 0, -1 or an unlisted code. resetStatus and endStatus set
     * it back to true.
     */
    private volatile boolean isFirst = true;
    private Handler myHandler;//监听检测结果线程
    /**
     * Passed unchanged to livedetect in mode 1.
     */
    private int actionType;
    private Camera mCamera;
    /**
     * Holds the last frame for which livedetect returned 0. On success it is sent instead of the
     * success frame if it is not recycled, and it is then cleared.
     */
    private Bitmap bitmapTemp = null;
    /**
     * Set by getCameraInstance from the screen configuration; it controls both the display
     * orientation and the frame rotation.
     */
    private boolean isLandscape = false;
    private int businessFlag = 1;// 0：开启摄像头直接拍照 1：活体检测
    /**
     * Camera index given to Camera.open.
     */
    private int cameraId = 0;

    public CameraPreview(final Context context) {
        super(context);
        mHolder = getHolder();
        mHolder.addCallback(this);
    }

    public CameraPreview setMyHandler(Handler myHandler) {
        this.myHandler = myHandler;
        return this;
    }

    public CameraPreview setActionType(int actionType) {
        this.actionType = actionType;
        return this;
    }

    /**
     * Runs on the camera thread, so that thread's looper delivers the preview callbacks. If
     * Camera.open throws, the exception is logged and mCamera keeps its previous value.
     */
    private void openCameraOriginal() {
        try {
          // On these device models camera 0 is used whatever setCameraId set.
          if (android.os.Build.MODEL.equals("WPOS-3") || android.os.Build.MODEL.equals("rk3288_box") || android.os.Build.MODEL.equals("rk3288")){
            cameraId=0;
          }
            Log.e(TAG, cameraId + " ");
                mCamera = Camera.open(cameraId);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "camera is not available");
        } finally {
            Log.e(TAG, "cameraID is " + cameraId);

        }
    }
    /**
     * 根据当前屏幕方向获取初始化相机
     */
    public Camera getCameraInstance() {
        //设置方向
        Configuration configuration = this.getResources().getConfiguration(); //获取设置的配置信息
        int orientation = configuration.orientation; //获取屏幕方向
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //横屏
            isLandscape = true;
        } else {
            //竖屏
            isLandscape = false;
        }
        // Clears isDone and sets isFirst, so frames of the new session are processed from the
        // start.
        resetStatus();
        // Each call starts a new handler thread to run the open. Camera delivers preview callbacks
        // on the looper of the thread that opened it, so onPreviewFrame runs there, off the UI
        // thread.
        CameraHandlerThread cameraThread = new CameraHandlerThread("camera thread");
        // The calling thread has to own cameraThread's monitor before openCamera calls wait().
        // Otherwise wait() throws IllegalMonitorStateException.
        synchronized (cameraThread) {
            // Blocks until the posted open calls notifyCameraOpened. That method needs this same
            // monitor, which wait releases, so the notify cannot arrive before the wait.
            cameraThread.openCamera();
        }
        // May be null if the open failed.
        return mCamera;
    }

    /**
     * Opens the camera for this surface, registers this view for frames and shows the preview on
     * the holder.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        getCameraInstance();
        try {
            mCamera.setPreviewCallback(this);
            mCamera.setPreviewDisplay(holder);
            // On SR236 the display orientation is 270. In portrait, the next call replaces it with
            // 90.
            if (android.os.Build.MODEL.equals("SR236")){
                mCamera.setDisplayOrientation(270);
            }
            // In portrait the display is turned 90 degrees. This setting does not change the
            // preview byte data, so onPreviewFrame turns frames itself.
            if (!isLandscape) {
                mCamera.setDisplayOrientation(90);
            }
            mCamera.startPreview();
        } catch (IOException e) {
            Log.d(TAG, "Error setting camera preview: " + e.getMessage());
        }catch (Exception e){
            Log.d(TAG, "Error setting camera preview: " + e.getMessage());
        }

    }

    /**
     * Removes this view from the holder's callbacks and releases the camera. The preview callback
     * is cleared before stopPreview and release.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.e(TAG, "surfaceDestroyed");
        try {
            mHolder.removeCallback(this);
            if (mCamera != null) {
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {


    }


    /**
     * Called on the camera thread for each frame. Both modes compress the NV21 buffer to a
     * quality-100 JPEG, decode it and rotate it before handing it to ArCamera. Once isDone is set,
     * every frame does nothing.
     */
    public void onPreviewFrame(byte[] data, Camera camera) {

        // Values other than 0 and 1 ignore frames.
        switch (businessFlag) {
            case 0:
                if (!isDone) {
                    try {
                        Camera.Size size = camera.getParameters().getPreviewSize();
                        YuvImage image = new YuvImage(data, ImageFormat.NV21,
                                size.width, size.height, null);
                        if (image != null) {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            image.compressToJpeg(new Rect(0, 0, size.width, size.height), 100, stream);
                            byte[] imgdata = stream.toByteArray();
                            Bitmap bmp = BitmapFactory.decodeByteArray(imgdata, 0, imgdata.length);
                            // Rotations add up. In portrait with camera 0 on most models, a frame
                            // turns -90 and then -180, which is 270 degrees counter-clockwise in
                            // total. On the model checked below, the extra -180 cancels the
                            // camera-0 turn and leaves -90.
                            if (!isLandscape) {
                                bmp = rotateMyBitmap(bmp, -90f);
                            }
                            if (cameraId == 0) {
                                bmp = rotateMyBitmap(bmp, -180f);
                            }
                            if (android.os.Build.MODEL.equals("SR236")) {
                                bmp = rotateMyBitmap(bmp, -180f);
                            }
                            stream.close();
                            // The numeric arguments are passed as given. A return of 17 ends the
                            // capture; any other value is shown as a hint.
                            int x = ArCamera.getInstance().faceFindEX(bmp, 50, 0.4, 0.5, 500, 0.38, 0.9, 16);
                            if (x == 17) {
                                endStatus();
                                Log.e(TAG, "采集成功！！！");
                                Log.e(TAG, size.width + "-" + size.height);
                                // The bitmap sent is the one getFaceRectPoints returns for this
                                // frame, shrunk by getSmallBitmap. If it returns null, an empty
                                // string is sent.
                                Bitmap bitmapFix = ArCamera.getInstance().getFaceRectPoints(bmp);
                                String maskstring;
                                if (bitmapFix != null) {
                                    maskstring = bitmapToBase64(getSmallBitmap(bitmapFix));
                                } else {
                                    maskstring = "";
                                }
                                // Message 3 carries the Base64 JPEG to the owner's Handler.
                                myHandler.obtainMessage(3, maskstring).sendToTarget();
                            } else {
                                Log.e(TAG, "请对准镜头。。。。" + x);
                                // Message 2 carries the hint text followed by the return code.
                                myHandler.obtainMessage(2, "提示：" + x).sendToTarget();
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error:" + e.getMessage());
                    }
                }
                break;
            case 1:
                if (!isDone) {
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    try {
                        YuvImage image = new YuvImage(data, ImageFormat.NV21,
                                size.width, size.height, null);
                        if (image != null) {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            image.compressToJpeg(new Rect(0, 0, size.width, size.height), 100, stream);
                            byte[] imgdata = stream.toByteArray();
                            Bitmap bmp = BitmapFactory.decodeByteArray(imgdata, 0, imgdata.length);
                            if (!isLandscape) {
                                bmp = rotateMyBitmap(bmp, -90f);
                            }
                            // Unlike mode 0, camera 0 on this one model is not turned 180 degrees
                            // here.
                            if (cameraId == 0 && !android.os.Build.MODEL.equals("rk3288")) {
                                bmp = rotateMyBitmap(bmp, -180f);
                            }
                            if (android.os.Build.MODEL.equals("SR236")) {
                                bmp = rotateMyBitmap(bmp, -180f);
                            }
                            stream.close();
                            Log.e(TAG, "" + isFirst + ".....");
                            // isFirst is true only for the first call of a run; 20000 is passed as
                            // given.
                            int x = ArCamera.getInstance().livedetect(bmp, actionType, 20000, isFirst);
                            // A return of 0 keeps this frame as the candidate result, and
                            // detection continues.
                            if (x == 0) {
                                bitmapTemp = bmp;
                                Log.e(TAG, "检测中。。。。");
                                if (isFirst) {
                                    isFirst = false;
                                }
                            } else if (x == 1) {
                                Log.e(TAG, "检测成功！！！");
                                endStatus();
                                Log.e(TAG, size.width + "-" + size.height);
                                String maskstring;
                                if (bitmapTemp != null && !bitmapTemp.isRecycled()) {
                                    maskstring = bitmapToBase64(getSmallBitmap(bitmapTemp));
                                } else {
                                    maskstring = bitmapToBase64(getSmallBitmap(bmp));
                                }
                                myHandler.obtainMessage(1, maskstring).sendToTarget();
                                bitmapTemp = null;//回收拍照存储的bitmap
                            } else if (x == -1) {
                                Log.e(TAG, "未检测到人脸");
                                if (isFirst) {
                                    isFirst = false;
                                }
                            } else if (x == -2) {
                                Log.e(TAG, "检测超时");
                                endStatus();
                                myHandler.obtainMessage(x).sendToTarget();
                                bitmapTemp = null;//回收拍照存储的bitmap
                            } else if (x == -3) {
                                Log.e(TAG, "未知动作");
                                endStatus();
                                myHandler.obtainMessage(x).sendToTarget();//未知动作
                            } else if (x == -4) {
                                Log.e(TAG, "未初始化");
                                endStatus();
                                myHandler.obtainMessage(x).sendToTarget();//未初始化
                            } else if (x == -5) {
                                Log.e(TAG, "初始化失败");
                                endStatus();
                                myHandler.obtainMessage(x).sendToTarget();//初始化失败
                            } else {
                                if (isFirst) {
                                    isFirst = false;
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error:" + e.getMessage());
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns a new, filtered bitmap. A turn of ±90 swaps width and height, so 640x480 becomes
     * 480x640; a turn of 180 keeps them.
     */
    private Bitmap rotateMyBitmap(Bitmap bmp, float degrees) {
        // 创建操作图片用的矩阵对象
        Matrix matrix = new Matrix();
        //执行图片的旋转动作
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    }

    /**
     * Encodes the bitmap as a quality-100 JPEG, then as Base64 with DEFAULT flags, which inserts
     * line breaks. A null bitmap or an IOException returns null.
     */
    private static String bitmapToBase64(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                baos.flush();
                baos.close();
                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Scales so the shorter side is 480 and the aspect ratio is kept. For 1280x720, b is
     * 1.7777778, h is 480 and w is (int)853.33, which is 853; 480x640 gives 480x640; a square
     * gives 480x480. Smaller sources are scaled up.
     */
    private Bitmap getSmallBitmap(Bitmap bitmap) {
        int h = 0;
        int w = 0;
        int size = 480;
        if (bitmap.getHeight() > bitmap.getWidth()) {
            float b = (float) bitmap.getHeight() / bitmap.getWidth();
            w = size;
            h = (int) ((float) w * b);
        } else if (bitmap.getWidth() > bitmap.getHeight()) {
            float b = (float) bitmap.getWidth() / bitmap.getHeight();
            h = size;
            w = (int) ((float) h * b);
        } else {
            h = size;
            w = size;
        }
        Log.i(TAG, w + ":" + h);
        return ThumbnailUtils.extractThumbnail(bitmap, w, h);
    }

    /**
     * Set by endStatus once a run has a final result; while it is true, onPreviewFrame ignores
     * frames. Only resetStatus clears it.
     */
    private boolean isDone = false;

    public void resetStatus() {
        isDone = false;
        isFirst = true;
    }

    /**
     * Also sets isFirst back to true, so the next run starts fresh.
     */
    private void endStatus() {
        isDone = true;
        isFirst = true;
    }

    /**
     * A started thread with its own looper. openCamera must be called while holding this object's
     * monitor, because it calls wait.
     */
    private class CameraHandlerThread extends HandlerThread {
        Handler mHandler;

        public CameraHandlerThread(String name) {
            super(name);
            // start must run before getLooper, which waits until the looper exists.
            start();
            mHandler = new Handler(getLooper());
        }

        synchronized void notifyCameraOpened() {
            notify();
        }

        void openCamera() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    openCameraOriginal();
                    // This call is synchronized, so it blocks until openCamera's wait has released
                    // the monitor; the notify cannot be lost.
                    notifyCameraOpened();
                }
            });
            try {
                wait();
            } catch (InterruptedException e) {
                Log.w(TAG, "wait was interrupted");
            }
        }
    }

    /**
     * Stops frame delivery and releases the camera. Unlike surfaceDestroyed, it keeps the holder
     * callback, and it sets mCamera to null even when a step throws.
     */
    public void disconnectCamera() {
        Log.e(TAG, "disconnectCamera");
        try {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            mCamera = null;
        }
        Log.e(TAG, "disconnectCamera end");
    }

    /**
     * Read on every frame, so a change takes effect at the next frame.
     */
    public void setBusinessFlag(int businessFlag) {
        this.businessFlag = businessFlag;
    }
}
