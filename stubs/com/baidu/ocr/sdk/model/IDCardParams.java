package com.baidu.ocr.sdk.model;

import java.io.File;

/** Stand-in for the OCR SDK's ID-card request (the OCR cloud service can't be had here). */
public class IDCardParams {
    private File imageFile;
    private String idCardSide;

    public void setImageFile(File imageFile) {
        this.imageFile = imageFile;
    }

    public void setIdCardSide(String idCardSide) {
        this.idCardSide = idCardSide;
    }
}
