/*
 * Activity that runs a three-step liveness check: shake head left, open mouth, blink, each
 * announced by a sound and prompt text. CameraPreview is given myHandler, and each message with
 * what == 1 advances step and calls getPreViewImage to set the next action type. After the blink
 * step it returns result 1 with the Base64 image. A failure code (-2 to -5) ends the activity with
 * that code and an empty image. Both outcomes use result code 100 with a CheckResultModel under
 * "img"; the camera switch button rebuilds the preview and restarts the sequence.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renletro.esaleb.coop.guijianbao_pos.R;

public class CameraActivity extends Activity {
	private TextView textView;
	private FrameLayout imageView;
	private CameraPreview mPreview;
	private int step;
	private MediaPlayer mediaPlayer;
	private int actionType;
	private boolean isCancelShake = false;//false:不取消摇头动作。true:取消摇头动作
	private static final String TAG = "CameraActivity";
	private ImageView btnChangeCamera;
	private SharedPreferences mSharedPreferences;
	/**
	 * Preference key in "ESLAB_SHARE_P" that stores the last selected camera id, 0 or 1.
	 */
	private static String  CAMERAID="cameraid";
	private Handler myHandler = new Handler(new Handler.Callback() {

		public boolean handleMessage(Message message) {

			switch (message.what) {
			case 1:
				// step runs 0, 1, 2, so the third pass finishes the check.
				if (step < 2) {
					step++;
					getPreViewImage();
				} else {
					showSound(R.raw.succeed);
					textView.setText("检测成功！！！");

					CheckResultModel checkResultModel = new CheckResultModel();
					checkResultModel.setResult(1);
					// Without an image, success is still returned, just without setImgBase64Str.
					if(message.obj!=null){
						Log.e(TAG, "" + ((String) message.obj).length());
						checkResultModel.setImgBase64Str((String) message.obj);
					}
					// 把验证的结构放在Intent中返回
					Intent resultIntent = new Intent();
					resultIntent.putExtra("img", checkResultModel);
					setResult(100, resultIntent);
					finish();
				}
				break;
			case -2:
			case -3:
			case -5:
			case -4:
				showSound(R.raw.failed);
				textView.setText("检测失败！！！");
				CheckResultModel checkResultModel = new CheckResultModel();
				// The failure code itself becomes the result, so callers can tell the four
				// failures apart.
				checkResultModel.setResult(message.what);
				checkResultModel.setImgBase64Str("");
				// 把验证的结构放在Intent中返回
				Intent resultIntent = new Intent();
				resultIntent.putExtra("img", checkResultModel);
				setResult(100, resultIntent);
				finish();
				break;
			default:
				break;
			}

			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_camera);
		mSharedPreferences=getApplicationContext().getSharedPreferences("ESLAB_SHARE_P", Activity.MODE_PRIVATE);
		// Keeps the screen on while the user performs the actions.
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		initView();
	}

	private void initView() {
		btnChangeCamera = (ImageView)findViewById(R.id.camera_change_camera);
		btnChangeCamera.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// The old camera is released and the old preview removed from the layout before
				// the replacement preview is created.
				mPreview.disconnectCamera();
				int cameraID=mPreview.getCameraId();
				try{
					int newCameraID;
					// Toggles between ids 1 and 0; any id other than 1 switches to 1.
					if(cameraID==1){
						newCameraID=0;
					}else{
						newCameraID=1;
					}
					imageView.removeAllViews();
					mPreview=null;
					mPreview = new CameraPreview(CameraActivity.this);
					mPreview.setCameraId(newCameraID);
					// Saved so the next launch opens the same camera.
					mSharedPreferences.edit().putInt(CAMERAID, newCameraID).commit();
					mPreview.setMyHandler(myHandler);//设置线程消息
					mPreview.setBusinessFlag(1);//设置业务类型（1:单个人脸识别）
					// Restarting at step 0 re-adds the preview through getPreViewImage; with
					// shaking cancelled, step 1 does this instead.
					if (isCancelShake) {
						step = 1;
					} else {
						step = 0;
					}
					getPreViewImage();
				}catch (Throwable e){
					e.printStackTrace();
				}
			}
		});
		textView = (TextView) findViewById(R.id.cameraresult_tv);
		imageView = (FrameLayout) findViewById(R.id.camera_preview);
		
		mPreview = new CameraPreview(this);
		mPreview.setMyHandler(myHandler);//设置线程消息
		mPreview.setBusinessFlag(1);//设置业务类型（1:单个人脸识别）  2:批量人脸识别
		mPreview.setCameraId(mSharedPreferences.getInt(CAMERAID, 0));
		if (isCancelShake) {
			step = 1;
		} else {
			step = 0;
		}
		getPreViewImage();
	}

	private void initCamera() {

		// Runs once per preview instance: the preview is added to the layout before its camera is
		// started.
		imageView.addView(mPreview);
		// 开启摄像头
		Camera camera = mPreview.getCameraInstance();
		if (camera != null) {
			camera.startPreview();
		}

	}

	private void getPreViewImage() {
		// 说明界面需要得到摇头活体完成
		
		if (step == 0) {
			showSound(R.raw.shake);
			textView.setText("请向左摇头");
			// Action type codes set here: 2 for shaking, 0 for mouth, 1 for blinking.
			actionType = 2;
			mPreview.setActionType(actionType);
			// Only the first step attaches the preview and starts the camera; later steps reuse it
			// and call resetStatus.
			initCamera();
		} else if (step == 1) {
			showSound(R.raw.mouth);
			textView.setText("请张嘴");
			actionType = 0;
			mPreview.setActionType(actionType);
			mPreview.resetStatus();
			if (isCancelShake) {
				initCamera();
			}
		} else if (step == 2) {
			showSound(R.raw.eye);
			textView.setText("请眨眼");
			actionType = 1;
			mPreview.setActionType(actionType);
			mPreview.resetStatus();
		}

	}


protected void showSound(int raw) {
      // Creates a new player for each prompt; each player releases itself on completion, and
      // mediaPlayer holds only the latest one.
      mediaPlayer = MediaPlayer.create(this, raw);
      mediaPlayer.setVolume(0.9f, 0.9f);
      mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
          @Override
          public void onCompletion(MediaPlayer mp) {
              mp.release();
          }
      });
      mediaPlayer.start();
}
}
