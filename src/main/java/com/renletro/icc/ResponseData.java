/*
 * Response bytes, read through getData, alongside the inherited OK and FAILED codes.
 */
package com.renletro.icc;

import com.renletro.base.ResultCode;

public class ResponseData extends ResultCode {

    private byte[] data;

    public byte[] getData() {
        return data;
    }
}
