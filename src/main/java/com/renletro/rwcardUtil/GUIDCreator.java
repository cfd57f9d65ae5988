package com.renletro.rwcardUtil;

import java.util.UUID;

/**
 * Makes the ids that RwCard gives the card-writing server for each handshake.
 */
public class GUIDCreator {

    /** A new random GUID, 32 upper-case hex digits in the usual 8-4-4-4-12 groups. */
    public static String newGuid() {
        return UUID.randomUUID().toString().toUpperCase();
    }
}
