package com.webank.facelight.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.webank.facelight.tools.WbCloudFaceVerifySdk;

/**
 * Stand-in for the face-verification SDK's agreement page (the vendor SDK can't be had): a web
 * view for the pages, and the SDK to report a cancel to.
 */
public class FaceProtocalActivity extends Activity {
    WebView webView;
    WbCloudFaceVerifySdk sdkManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sdkManager = WbCloudFaceVerifySdk.getInstance();
        webView = new WebView(this);
        setContentView(webView);
    }
}
