/* Stand-in for the Bluetooth card reader SDK (XGD) that SrXGDApi drives; the reader can't be had. */
package com.renletro.search;

/** A card found by a search. */
public class SearchCardResult {
}
