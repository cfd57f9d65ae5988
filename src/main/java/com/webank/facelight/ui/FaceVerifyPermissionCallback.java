/*
 * Bridges the confirm dialog for a permission request to the permission library's callback. A
 * grant closes the activity's dialog, if it has one, and then lets the request proceed. A refusal
 * logs, hands a refusal message to the activity, closes the dialog and cancels the request.
 */
package com.webank.facelight.ui;

import com.webank.facelight.ui.component.ConfirmDialog;
import com.webank.normal.tools.WLogger;

class FaceVerifyPermissionCallback implements ConfirmDialog.OnButtonClickListener {
    final FaceVerifyActivity activity;
    final com.webank.mbank.permission_request.callback.PermissionCallback permissionCallback;

    FaceVerifyPermissionCallback(FaceVerifyActivity activity, com.webank.mbank.permission_request.callback.PermissionCallback permissionCallback) {
        this.activity = activity;
        this.permissionCallback = permissionCallback;
    }

    @Override
    public void onGranted() {
        // The null check covers the case where the activity holds no dialog. Dismissal runs before
        // proceed() so the dialog is already closed when the request continues.
        if (this.activity.dialog != null) {
            this.activity.dialog.dismiss();
        }
        this.permissionCallback.proceed();
    }

    @Override
    public void onDenied() {
        WLogger.e("FaceVerifyActivity", "user didnt open permissions!");
        // The message reads "user refused to open permissions". It is handed to the activity
        // before the dialog closes and before the request is cancelled.
        FaceVerifyActivity.access$2800(this.activity, "用户拒绝打开权限");
        if (this.activity.dialog != null) {
            this.activity.dialog.dismiss();
        }
        this.permissionCallback.cancel();
    }
}
