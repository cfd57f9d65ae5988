/*
 * Single-method callback interface: afterTakePicture takes no arguments and returns nothing.
 */
package com.renletro.cordova.pertraitbodycheck.in;

public interface  AfterPictureCallBack {

    public  void  afterTakePicture();
}
