/*
 * Fingerprint module calls, each taking a byte array and answering an int code.
 */
package com.renletro.integrationterminallibrary.interfaces;

/**
 * The terminal's fingerprint module: take a finger's characteristic, check a finger against one.
 */
public interface IArFinger {

    int takeCharacteristic(byte[] fpic);

    int finger_Auth(byte[] fch);
}
