/*
 * Hosts the liveness check screen. onCreate builds a BodyCheckManager, and onResume configures it,
 * shows it in the layout container and registers this activity for its callbacks. detectionOk
 * copies the captured bitmaps and packaged data into the CollectInfoInstance singleton. It then
 * finishes with code 100, or 101 on failure, which is what the plugin's request 2 handling
 * expects.
 */
package com.renletro.cordova.pertraitbodycheck.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.renletro.cordova.pertraitbodycheck.in.CollectInfoInstance;
import com.renletro.cordova.pertraitbodycheck.out.BodyCheckBaseInterface;
import com.renletro.cordova.pertraitbodycheck.out.BodyCheckManager;
import com.renletro.cordova.pertraitbodycheck.out.BodyServerOutCallBack;
import com.renletro.cordova.pertraitbodycheck.x.util.Check;
import com.renletro.esaleb.coop.guijianbao_pos.R;

import java.util.List;

public class AuthActivity extends BaseActivity implements BodyServerOutCallBack {
	private BodyCheckBaseInterface mManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bodycheck);

		mManager = new BodyCheckManager(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// These settings are applied again on every resume, before show, and the values are passed
		// unchanged.
		mManager.setPictureNum(3);
		mManager.setActType(7);
		mManager.setActCount(3);
		mManager.setActDifficult(1);
		mManager.isOpenTick(true);
		mManager.show((LinearLayout) findViewById(R.id.view_bodycheck_parent));
		mManager.setOutCallBack(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mManager != null)
			mManager.pause();
	}

	@Override
	public void detectionOk(boolean isSuccess) {
		if (!isSuccess){
			setResult(101);
			finish();
			return;
		}

		// hasData becomes true only when Check.IsStringNULL rejects packagedData. The string is
		// stored and code 100 returned even when it is empty.
		boolean hasData = false;
		List<Bitmap> bodyBmps = mManager.getBmpList();//图片对象
		String packagedData = mManager.getPackagedData();
		CollectInfoInstance collectInfoInstance = CollectInfoInstance
				.getInstance();
		if (collectInfoInstance != null) {
			// 获取活体检测流程中采集的图片
			collectInfoInstance.setBodyBmps(bodyBmps);
			collectInfoInstance.setBodySuccess(isSuccess);
			if (!Check.IsStringNULL(packagedData)) {
				hasData = true;
			}
			collectInfoInstance.setIsgetData(hasData);
			collectInfoInstance.setStrPhotoBase64(packagedData);
			setResult(100);
			finish();
		} else {
			setResult(101);
			finish();
		}
	}

	@Override
	public void onBack() {
		// No result code is set, so the caller receives Android's default RESULT_CANCELED, which
		// the plugin reports as a "resultCode:" error.
		finish();
	}
}
