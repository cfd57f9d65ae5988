package com.renletro.work.identityreclib;

/** The byte link to an ID-card reader module. */
public interface DataTransChannel {

    /** Writes the bytes; false when they couldn't be sent. */
    boolean send(byte[] data);

    /** Exactly length bytes from the module, or null when they don't come within timeoutMillis. */
    byte[] receive(int length, int timeoutMillis);
}
