package com.baidu.ocr.sdk.model;

/** Stand-in for the OCR SDK's access token (the OCR cloud service can't be had here). */
public class AccessToken {
}
