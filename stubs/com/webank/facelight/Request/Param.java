package com.webank.facelight.Request;

/**
 * Stand-in for the face-verification SDK's request parameters (the vendor SDK can't be had):
 * keeps the camera rotation sent with a request.
 */
public class Param {
    private static String rolateInfo;

    public static void setRolateInfo(String info) {
        rolateInfo = info;
    }
}
