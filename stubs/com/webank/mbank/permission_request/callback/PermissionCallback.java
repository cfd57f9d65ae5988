package com.webank.mbank.permission_request.callback;

/**
 * Stand-in for the vendor's permission request callback (the face-verification SDK can't be
 * had): go on with or cancel a pending permission request.
 */
public interface PermissionCallback {
    void proceed();

    void cancel();
}
