/*
 * Runs a face capture screen: it puts a CameraPreview in capture mode (businessFlag 0) into the
 * layout, plays a prompt sound and waits for the preview's Handler messages. Message 2 updates the
 * hint text. Message 3 plays a success sound and returns a CheckResultModel with result 0 and the
 * Base64 image, under extra "img" with result code 100. It then releases the camera and finishes.
 * A button switches between camera 0 and camera 1 by rebuilding the preview.
 */
package com.renletro.cordova.srfacecheck;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renletro.esaleb.coop.guijianbao_pos.R;

public class CatchFaceActivity extends Activity {
    private static final String TAG = "CatchFaceActivity";
    private CameraPreview mPreview;
    private FrameLayout imageView;
    private TextView textView;
    private ImageView btnChangeCamera;//切换默认摄像头
    private SharedPreferences mSharedPreferences;
    /**
     * Key under which the active camera id is stored in the ESLAB_SHARE_P preferences.
     */
    private static String CAMERAID = "cameraid";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        mSharedPreferences = getApplicationContext().getSharedPreferences("ESLAB_SHARE_P", MODE_PRIVATE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initView();
        showSound(R.raw.tip_catchface);
    }

    /**
     * 初始化UI
     */
    private void initView() {
        btnChangeCamera = (ImageView) findViewById(R.id.camera_change_camera);
        btnChangeCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //切换摄像头
                mPreview.disconnectCamera();
                // Turns 1 into 0 and any other id into 1.
                int cameraId = mPreview.getCameraId() == 1 ? 0 : 1;
                try {
                    // The old preview is removed and a new one built, because a preview's camera
                    // is opened through initCamera and its own surface callbacks.
                    imageView.removeAllViews();
                    mPreview = null;
                    mPreview = new CameraPreview(CatchFaceActivity.this);
                    mPreview.setCameraId(cameraId);
                    // commit writes synchronously, so the id is stored before the new camera
                    // opens.
                    mSharedPreferences.edit().putInt(CAMERAID,cameraId).commit();
                    mPreview.setMyHandler(myHandler);//设置监听回调
                    mPreview.setBusinessFlag(0);
                    initCamera();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });

        textView = (TextView) findViewById(R.id.cameraresult_tv);
        textView.setText("请将人脸置于采集框内，采集图像");
        imageView = (FrameLayout) findViewById(R.id.camera_preview);
        mPreview = new CameraPreview(this);
        mPreview.setMyHandler(myHandler);//设置监听回调
        mPreview.setBusinessFlag(0);
        // Every new activity starts on camera 0, overwriting any stored choice.
        mSharedPreferences.edit().putInt(CAMERAID,0).commit();//记录使用第一个摄像头
        initCamera();
    }

    /**
     * 获取并开启摄像头
     */
    private void initCamera(){
        // initCamera opens the camera at once. When the added view's surface is created,
        // surfaceCreated calls getCameraInstance again and attaches the display.
        imageView.addView(mPreview);//挂载摄像头
        Camera camera = mPreview.getCameraInstance();
        if (null != camera) {
            camera.startPreview();
        }
    }

    private MediaPlayer mediaPlayer;
    /**
     * Created on the main thread without a looper argument, so it uses the main looper, and
     * messages sent from the camera thread are handled where views can be updated. Only codes 2
     * and 3 are handled, the only ones capture mode sends.
     */
    private Handler myHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 2:
                    textView.setText((String) message.obj);
                    break;
                case 3:
                    showSound(R.raw.succeed);
                    textView.setText("采集头像成功！！！");
                    CheckResultModel checkResultModel = new CheckResultModel();
                    checkResultModel.setResult(0);
                    if (null != message.obj) {
                        Log.e(TAG, "" + ((String) message.obj).length());
                        checkResultModel.setImgBase64Str((String) message.obj);//采集的照片
                    }
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("img", checkResultModel);
                    // setResult takes effect when finish runs below.
                    setResult(100, resultIntent);
                    if (mPreview != null) {
                        try {
                            mPreview.disconnectCamera();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    finish();
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Each call creates a new MediaPlayer, replacing the field, and releases it when playback
     * ends.
     */
    protected void showSound(int raw) {
        mediaPlayer = MediaPlayer.create(this, raw);
        //设置音量,参数为左右声道音量
        mediaPlayer.setVolume(0.9f, 0.9f);
        //设置播放结束时监听
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.release();
            }
        });
        mediaPlayer.start();//开始播放
    }

}
