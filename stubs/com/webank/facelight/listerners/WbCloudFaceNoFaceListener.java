package com.webank.facelight.listerners;

/**
 * Stand-in for the face-verification SDK's no-face listener (the vendor SDK can't be had): told
 * when the face leaves the frame during the liveness check.
 */
public interface WbCloudFaceNoFaceListener {
    void onDetectNoFaceInFaceLive();
}
