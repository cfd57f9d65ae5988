/*
 * Shows a signature pad and returns its result to the calling activity. onCreate opens a
 * non-cancelable WritePadDialog. Its listener receives a Bitmap, encodes it as Base64 JPEG,
 * returns it under "signimg" with result code 100, and finishes the activity.
 */
package com.renletro.cordova.handwriting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;

import com.renletro.esaleb.coop.guijianbao_pos.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 电子签名
 */
public class HandwritingActivity extends Activity {
	private Bitmap mSignBitmap;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_write);
		setTitle("欢迎使用手写签名");
        WritePadDialog writePadDialog = new WritePadDialog(HandwritingActivity.this, new DialogListener() {
			public void refreshActivity(Object object) {
				// The cast is unchecked, so any object other than a Bitmap throws
				// ClassCastException here.
				mSignBitmap = (Bitmap) object;
				String signImg = bitmapToBase64(mSignBitmap);
				Intent intent=new Intent();
				intent.putExtra("signimg",signImg);
				// A caller must match result code 100 to read the "signimg" extra.
				setResult(100,intent);
				finish();
			}
        });

        writePadDialog.setCancelable(false);// 设置为模态窗口
        writePadDialog.show();
	}

	/**
	 * Compresses at JPEG quality 60, then Base64-encodes with the DEFAULT flag, which inserts line
	 * breaks. Returns null for a null bitmap or after an IOException.
	 */
	public String bitmapToBase64(Bitmap bitmap) {

		String result = null;
		ByteArrayOutputStream baos = null;
		try {
			if (bitmap != null) {
				baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);

				baos.flush();
				baos.close();

				// Reading bytes after close works because closing a ByteArrayOutputStream has no
				// effect.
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
}
