package com.webank.mbank.wehttp;

import java.io.IOException;

/**
 * Stand-in for the vendor's HTTP request (the face-verification SDK and its server can't be
 * had): the callback that a request's answer goes to.
 */
public interface WeReq {
    interface WeCallback {
        void onStart(WeReq weReq);

        void onSuccess(WeReq weReq, Object response);

        void onFailed(WeReq weReq, int code, int errorCode, String msg, IOException ex);

        void onFinish();
    }
}
