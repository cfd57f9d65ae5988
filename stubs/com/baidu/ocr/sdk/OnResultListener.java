package com.baidu.ocr.sdk;

import com.baidu.ocr.sdk.exception.OCRError;

/** Stand-in for the OCR SDK's result callback (the OCR cloud service can't be had here). */
public interface OnResultListener<T> {
    void onResult(T result);

    void onError(OCRError error);
}
