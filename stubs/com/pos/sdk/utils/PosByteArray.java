/* Stand-in for the POS SDK's byte holder (the SDK can't be had): an answer buffer that a call fills. */
package com.pos.sdk.utils;

public class PosByteArray {
    public byte[] buffer;
}
