/*
 * Stand-in for the body-check SDK's interface (pertraitbodycheck.out), a vendor library that can't
 * be had here.
 */
package com.renletro.cordova.pertraitbodycheck.out;

import android.graphics.Bitmap;
import android.widget.LinearLayout;

import java.util.List;

public interface BodyCheckBaseInterface {
    void setPictureNum(int pictureNum);

    void setActType(int actType);

    void setActCount(int actCount);

    void setActDifficult(int actDifficult);

    void isOpenTick(boolean openTick);

    void show(LinearLayout parent);

    void setOutCallBack(BodyServerOutCallBack callBack);

    void pause();

    List<Bitmap> getBmpList();

    String getPackagedData();
}
