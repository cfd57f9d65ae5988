/*
 * Countdown timer that starts PActivity from the stored context once its full duration elapses;
 * ticks do nothing, and cancelView stops it before that launch.
 */
package com.renletro;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;

public class CountTimer extends CountDownTimer{

	private Context context;
	
	public CountTimer(long millisInFuture, long countDownInterval,Context cont) {
		super(millisInFuture, countDownInterval);
		context = cont;
	}

	@Override
	public void onFinish() {
		context.startActivity(new Intent(context,PActivity.class));
	}

	@Override
	public void onTick(long millisUntilFinished) {
		
	}
	
	/**
	 * 取消定时器
	 */
	public void cancelView(){
		this.cancel();
	}
}
