/* Stand-in for the Bluetooth card reader SDK (XGD) that SrXGDApi drives; the reader can't be had. */
package com.renletro.search;

/** Why a card search ended without a card. */
public enum SearchFailReason {
    /** The reader isn't connected. */
    DEVICE_NOT_CONNECTED
}
