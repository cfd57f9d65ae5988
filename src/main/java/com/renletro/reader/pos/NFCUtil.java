package com.renletro.reader.pos;

import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

/** Tags for cards that a POS reader found by itself. */
public class NFCUtil {

    /**
     * A tag that stands for the NFC-B card with this serial: it says which card is there, while
     * the POS reader carries the APDUs (the tag has no connection of its own).
     */
    public static Tag bytes2Tag(byte[] cardSn) {
        Bundle extras = new Bundle();
        extras.putByteArray(NfcB.EXTRA_APPDATA, new byte[4]);
        extras.putByteArray(NfcB.EXTRA_PROTINFO, new byte[3]);
        return Tag.createMockTag(cardSn, new int[]{TagTechnology.NFC_B}, new Bundle[]{extras}, 0L);
    }
}
