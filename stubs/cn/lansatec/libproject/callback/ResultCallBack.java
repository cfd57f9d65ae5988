/*
 * Stand-in for the lansatec liveness SDK's result callback (cn.lansatec.libproject.callback), which
 * can't be had here.
 */
package cn.lansatec.libproject.callback;

import java.util.HashMap;

public interface ResultCallBack {
    void result(boolean isPass, boolean isLessDeal, String imagesReturnFlowId, double qualityScore,
                int compareResultType, byte[] bestImgData, byte[] imgData, HashMap<Integer, byte[]> resultBestImgsDatas);
}
