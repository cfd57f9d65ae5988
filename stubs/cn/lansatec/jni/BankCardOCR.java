/*
 * Stand-in for the lansatec bank-card OCR engine (cn.lansatec.jni.BankCardOCR), a native library
 * that can't be had here. Its handle is bound to a licence that can't be checked here, so it is
 * refused: no handle (0) is made.
 */
package cn.lansatec.jni;

import android.content.Context;

public class BankCardOCR {
    public long createCardHandle(Context context, String licence) {
        return 0;
    }

    public int destroyCardHandle(int handle) {
        return 0;
    }
}
