/* Stand-in for the Bluetooth card reader SDK (XGD) that SrXGDApi drives; the reader can't be had. */
package com.renletro.card;

/** Why an APDU got no answer (the stand-in reader never connects, so it reports none). */
public enum ApduFailReason {
}
