/* Stand-in for the Bluetooth card reader SDK (XGD) that SrXGDApi drives; the reader can't be had. */
package com.renletro.card;

import com.renletro.icc.IccConfig;

/** The outcome of IccCommands.powerOn. */
public interface PowerOnListener extends IccConfig {
    void onPowerOnSuccess(PowerOnResult result);

    void onPowerOnFail(PowerOnFailReason reason);
}
