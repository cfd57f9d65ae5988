package com.baidu.ocr.sdk.model;

/** Stand-in for the OCR SDK's ID-card answer (the OCR cloud service can't be had here). */
public class IDCardResult {
    private String jsonRes;

    public String getJsonRes() {
        // Always null here, as nothing sets jsonRes; the real result carries the service's JSON
        // reply.
        return jsonRes;
    }
}
