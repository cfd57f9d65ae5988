/*
 * Contract for a view that maps a detected face rectangle into view coordinates, draws it with
 * offsets and alpha, and shows tip or message text.
 */
package com.webank.facelight.ui.callback;

import android.graphics.Rect;
import android.graphics.RectF;

public interface FaceRectView {
    RectF toViewRect(Rect rect);

    void setFaceRect(RectF rectF);

    void showTip(String str);

    void showMessage(String msg);

    void setOffsetX(int offsetX);

    void setOffsetY(int offsetY);

    RectF getFaceRect();

    void setViewAlpha(int alpha);
}
