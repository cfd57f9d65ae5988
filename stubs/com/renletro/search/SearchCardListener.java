/* Stand-in for the Bluetooth card reader SDK (XGD) that SrXGDApi drives; the reader can't be had. */
package com.renletro.search;

/** The outcome of a card search. */
public interface SearchCardListener {
    void onSearchFail(SearchFailReason reason);

    void onSearchResult(SearchCardResult result);
}
