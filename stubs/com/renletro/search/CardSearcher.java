/* Stand-in for the Bluetooth card reader SDK (XGD) that SrXGDApi drives; the reader can't be had. */
package com.renletro.search;

import com.renletro.card.CardReadConfig;

/** Searches the reader for a card; with no reader connected every search fails at once. */
public class CardSearcher {
    public void searchCard(CardReadConfig config, SearchCardListener listener) {
        listener.onSearchFail(SearchFailReason.DEVICE_NOT_CONNECTED);
    }
}
