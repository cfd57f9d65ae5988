/*
 * Stand-in for the lansatec liveness SDK's callback (cn.lansatec.libproject.callback), which can't
 * be had here.
 */
package cn.lansatec.libproject.callback;

public interface FrontLiveCallback {
    void onFrontLivessFinished(byte[] bestImg, String resultBestImgIds, byte[] liveImg, String resultLiveImgId,
                               byte[] liveFaceImg, boolean isPass);
}
