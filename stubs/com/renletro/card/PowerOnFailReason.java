/* Stand-in for the Bluetooth card reader SDK (XGD) that SrXGDApi drives; the reader can't be had. */
package com.renletro.card;

/** Why a card didn't power on (the stand-in reader never connects, so it reports none). */
public enum PowerOnFailReason {
}
