package com.renletro.reader.pos;

import android.content.Intent;

/** What a POS card search found, carried as an NFC intent's extras (NfcAdapter.EXTRA_TAG). */
public class IntentParams extends Intent {
}
