package com.tencent.youtufacelive;

import android.content.Context;
import android.widget.FrameLayout;

import com.webank.facelight.ui.component.DynamicWave;

/**
 * Stand-in for the liveness engine's preview mask (the vendor's engine can't be had): a plain
 * layer holding the wave and the progress animation.
 */
public class YTPreviewMask extends FrameLayout {
    public interface TickCallback {
        void onTick(int index, int rotation, int seq);
    }

    private final DynamicWave wave;
    private final DynamicWave progress;

    public YTPreviewMask(Context context) {
        super(context);
        wave = new DynamicWave(context);
        progress = new DynamicWave(context);
        addView(wave);
        addView(progress);
    }

    public DynamicWave getWave() {
        return wave;
    }

    public DynamicWave getProgress() {
        return progress;
    }
}
