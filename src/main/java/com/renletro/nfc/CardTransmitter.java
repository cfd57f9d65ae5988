/*
 * MobileCardOperator sends every APDU through this link and turns a null reply into an empty
 * string.
 */
package com.renletro.nfc;

/** A card reader with a card powered on: it sends command APDUs to the card and powers it off. */
public interface CardTransmitter {
    /** The card's answer (data and status word) to a command APDU; null when the exchange fails. */
    byte[] transmitCard(byte[] commandApdu);

    void cardPowerOff();
}
