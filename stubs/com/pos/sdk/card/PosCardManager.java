/*
 * Stand-in for the POS SDK's card slot manager (the POS can't be had): the terminal's contact slot,
 * with no card in it. It opens; detection never reports a card; reset fails; APDUs get no answer.
 */
package com.pos.sdk.card;

import android.os.Bundle;

import com.pos.sdk.utils.PosByteArray;

public class PosCardManager {

    /** Card events: a card detected (its category), errors and information codes. */
    public interface EventListener {
        void onCardDetected(PosCardManager cardManager, int cardType);

        void onError(PosCardManager cardManager, int errType, int errCode);

        void onInfo(PosCardManager cardManager, int infoType, int infoCode);
    }

    private static final PosCardManager DEFAULT = new PosCardManager();
    private EventListener listener;

    public static PosCardManager getDefault() {
        return DEFAULT;
    }

    /** 0: the slot is open. */
    public int open(int slot, String options) {
        return 0;
    }

    public void registerListener(EventListener listener) {
        this.listener = listener;
    }

    public void unregisterListener(EventListener listener) {
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    /** Waits for a card; none ever comes. */
    public void detectCard(Bundle info, int timeoutMillis) {
    }

    /** -1: no card to reset. */
    public int resetCard() {
        return -1;
    }

    public void removeCard(Bundle info) {
    }

    /** -1, buffers left empty: no card answers. */
    public int transmitApduToCard(byte[] apdu, int length, PosByteArray response, PosByteArray status) {
        return -1;
    }

    public void close() {
        listener = null;
    }
}
