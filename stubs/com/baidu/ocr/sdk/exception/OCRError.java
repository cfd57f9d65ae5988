package com.baidu.ocr.sdk.exception;

/** Stand-in for the OCR SDK's error (the OCR cloud service can't be had here). */
public class OCRError extends Exception {
    public OCRError(String message) {
        super(message);
    }
}
