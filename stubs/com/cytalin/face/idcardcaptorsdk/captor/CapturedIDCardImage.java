/*
 * Stand-in for the ID-card capture SDK's captured image (com.cytalin.face.idcardcaptorsdk), which
 * can't be had here; the app only receives it.
 */
package com.cytalin.face.idcardcaptorsdk.captor;

public class CapturedIDCardImage {
}
