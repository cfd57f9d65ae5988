/* Stand-in for the Newpos NFC SDK's NFC-B card link (the terminal can't be had): no card answers. */
package com.newpostech.sdk.nfc;

public class NFcB {
    public byte[] transceive(byte[] command) {
        return null;
    }
}
