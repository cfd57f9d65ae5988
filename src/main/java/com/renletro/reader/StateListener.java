package com.renletro.reader;

/** Told each step of a card reading (states 0x0A to 0x10 as NfcIdCardReader counts them). */
public interface StateListener {
    void stateChanged(int state);
}
