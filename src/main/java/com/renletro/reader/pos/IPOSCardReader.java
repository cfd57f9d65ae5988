package com.renletro.reader.pos;

import android.nfc.NfcAdapter;

/**
 * A POS terminal's built-in card reader: ID cards in its NFC field (found cards go to the reader
 * callback as tags; transceive sends APDUs and answers the reply followed by one 0x00 byte) and
 * IC cards in its contact slot.
 */
public interface IPOSCardReader {

    void init();

    /** Starts looking for an ID card; false when the search can't start. */
    boolean findIDCard(NfcAdapter.ReaderCallback callback);

    void stopFindIDCard();

    boolean isConnected();

    byte[] transceive(byte[] command);

    boolean findICCard();

    void stopFindICCard();

    byte[] icCardTransmitApdu(byte[] command);

    boolean icCardPowerOn();

    void icCardPowerOff();
}
