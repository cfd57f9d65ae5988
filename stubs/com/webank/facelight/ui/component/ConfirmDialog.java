package com.webank.facelight.ui.component;

import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for the face-verification SDK's confirm dialog (the vendor SDK can't be had): a plain
 * dialog whose two answers go to an OnButtonClickListener.
 */
public class ConfirmDialog extends Dialog {
    public interface OnButtonClickListener {
        void onGranted();

        void onDenied();
    }

    public ConfirmDialog(Context context) {
        super(context);
    }
}
