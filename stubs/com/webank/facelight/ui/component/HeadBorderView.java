package com.webank.facelight.ui.component;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.FrameLayout;

/**
 * Stand-in for the face-verification SDK's head frame over the camera preview (the vendor SDK
 * can't be had): a centred square of half the view's width, with the wave inside.
 */
public class HeadBorderView extends FrameLayout {
    private final DynamicWave wave;

    public HeadBorderView(Context context) {
        super(context);
        wave = new DynamicWave(context);
        addView(wave);
    }

    /** The head frame in the camera's area coordinates, which run from -1000 to 1000. */
    public static Rect getBorderRect(Context context) {
        return new Rect(-500, -500, 500, 500);
    }

    public RectF getHeadBorderRect() {
        float side = getWidth() / 2f;
        float left = (getWidth() - side) / 2;
        float top = (getHeight() - side) / 2;
        return new RectF(left, top, left + side, top + side);
    }

    public DynamicWave getDynamicWave() {
        return wave;
    }
}
