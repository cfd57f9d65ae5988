package com.webank.facelight.Request;

/**
 * Stand-in for the face-verification SDK's compare request (the vendor SDK and its server can't
 * be had): the shape of the server's answer that the screens read.
 */
public class GetFaceCompareResultReflectMode {
    public static class GetResultReflectModeResponse {
        public String code;
        public String msg;
        public Result result;
    }

    public static class Result {
        public String sign;
        public String retry;
        public String liveRate;
        public String similarity;
    }
}
