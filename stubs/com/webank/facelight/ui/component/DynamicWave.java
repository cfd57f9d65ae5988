package com.webank.facelight.ui.component;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Stand-in for the face-verification SDK's wave and progress animation (the vendor SDK can't be
 * had): keeps its colour and heights, and tells its listener when an animation's time is up.
 */
public class DynamicWave extends View {
    public interface OnFinishListener {
        void onFinish();
    }

    public interface WaveEndListener {
        void onWaveEnd();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int waveColor;
    private float initHeight;
    private float endHeight;

    public DynamicWave(Context context) {
        super(context);
    }

    public void setWaveColor(int color) {
        this.waveColor = color;
        invalidate();
    }

    public void setInitHeight(float height) {
        this.initHeight = height;
    }

    public void setEndHeight(float height) {
        this.endHeight = height;
    }

    public void startWave(int durationMillis, float factor) {
        invalidate();
    }

    public void endWave(int durationMillis, final WaveEndListener listener) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onWaveEnd();
            }
        }, durationMillis);
    }

    public void finishProgress(int durationMillis, final OnFinishListener listener) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onFinish();
            }
        }, durationMillis);
    }
}
