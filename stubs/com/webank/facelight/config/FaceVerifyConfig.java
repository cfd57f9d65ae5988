package com.webank.facelight.config;

/**
 * Stand-in for the face-verification SDK's settings (the vendor SDK can't be had): the modes its
 * screens read and the camera facts they store.
 */
public class FaceVerifyConfig {
    private static final FaceVerifyConfig INSTANCE = new FaceVerifyConfig();
    private boolean faceLive;
    private boolean mediaCodec;
    private boolean infoInUI;
    private int tag;
    private int cameraFacing;
    private int curCameraFacing;
    private int cameraOrientation;

    public static FaceVerifyConfig getInstance() {
        return INSTANCE;
    }

    public boolean useFaceLive() {
        return faceLive;
    }

    public boolean useMediaCodec() {
        return mediaCodec;
    }

    public boolean displayInfoInUI() {
        return infoInUI;
    }

    public int getTag() {
        return tag;
    }

    public void setCameraFacing(int cameraFacing) {
        this.cameraFacing = cameraFacing;
    }

    public void setCurCameraFacing(int curCameraFacing) {
        this.curCameraFacing = curCameraFacing;
    }

    public void setCameraOrientation(int cameraOrientation) {
        this.cameraOrientation = cameraOrientation;
    }
}
