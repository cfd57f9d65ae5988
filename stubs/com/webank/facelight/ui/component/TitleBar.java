package com.webank.facelight.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Stand-in for the face-verification SDK's title bar (the vendor SDK can't be had): a plain bar
 * at the top of its screens.
 */
public class TitleBar extends LinearLayout {
    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
