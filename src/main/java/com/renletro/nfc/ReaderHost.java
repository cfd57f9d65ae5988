/*
 * The NFC reading code uses this contract to reach the reader and to report back. Settings and the
 * context come in through the getters. Card traffic runs through openId, authId and readInfo, each
 * exchanging CardPacket wire images. Progress and the final outcome leave through handlerMessage,
 * handlerError or readIDSuccess.
 */
package com.renletro.nfc;

import android.content.Context;

import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.reader.ManagerInfo;

/**
 * What NfcIdCardReader reads a card through: the reader that holds the card, its settings, and
 * where the outcome goes. openId, authId and readInfo exchange APDUs with the card and answer a
 * CardPacket wire image (see CardPacket) whose data is a card block:
 * <pre>
 *   per APDU: its length (2 bytes, big-endian) and its bytes; a length of 0 ends the block,
 *   and zeros pad it to a multiple of 16 bytes.
 * </pre>
 * openId opens the card (selects and reads its serial); authId and readInfo send the APDUs of a
 * command block from the decode server and answer a block of the card's replies, in order. The
 * answer's status is 0 when every APDU reached the card. null when the card can't be reached.
 */
public interface ReaderHost {

    /** The reader settings: decode server, account, key. */
    ManagerInfo getManagerInfo();

    Context getmContext();

    /** A progress or status message (what, arg1) for the page's handler. */
    void handlerMessage(int what, int arg1);

    /** The reading failed with this code (see ReaderUtil.buildErrorMessages). */
    void handlerError(int code);

    /** The code of the last failure to reach the card. */
    int getFailCode();

    /**
     * A null answer here or from the two methods below means the card was not reached, and
     * getFailCode then gives the reason.
     */
    byte[] openId();

    byte[] authId(byte[] commands);

    byte[] readInfo(byte[] commands);

    /** The card was read and decoded. */
    void readIDSuccess(IdentityCardZ card);
}
