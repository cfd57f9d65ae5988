/* Stand-in for the Bluetooth card reader SDK (XGD) that SrXGDApi drives; the reader can't be had. */
package com.renletro.card;

/** A card's reply to an APDU: data and status word. */
public class ApduResponse {
    private final byte[] data;

    public ApduResponse(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
