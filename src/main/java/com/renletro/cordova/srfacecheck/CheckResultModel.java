/*
 * Holds a result code and a Base64 image string. It is Serializable so CatchFaceActivity can put
 * it into an Intent extra.
 */
package com.renletro.cordova.srfacecheck;

import java.io.Serializable;

public class CheckResultModel implements Serializable {
    private int result;//检测结果
    /**
     * Empty until setImgBase64Str runs.
     */
    private String imgBase64Str = "";

    public CheckResultModel() {
    }

    public int getResult() {
        return result;
    }

    public CheckResultModel setResult(int result) {
        this.result = result;
        return this;
    }

    public String getImgBase64Str() {
        return imgBase64Str;
    }

    public CheckResultModel setImgBase64Str(String imgBase64Str) {
        this.imgBase64Str = imgBase64Str;
        return this;
    }
}
