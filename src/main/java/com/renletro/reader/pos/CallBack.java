package com.renletro.reader.pos;

/** The outcome of a POS card search: the card found (its tag as NfcAdapter.EXTRA_TAG), or a failure. */
public interface CallBack {

    void onSuccess(IntentParams intentParams);

    void onFail(int code, String message);
}
