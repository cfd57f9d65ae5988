/* Stand-in for the Bluetooth card reader SDK (XGD) that SrXGDApi drives; the reader can't be had. */
package com.renletro.card;

import com.renletro.icc.IccResult;

/** The answer to an APDU that IccCommands.exchangeApdu sent. */
public interface ApduListener extends IccResult {
    void onSendApduFail(ApduFailReason reason);

    void onSendApduSuccess(ApduResponse response);
}
