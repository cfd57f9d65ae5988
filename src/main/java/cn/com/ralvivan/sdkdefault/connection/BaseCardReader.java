/*
 * Wraps an NFC-B tag taken from an NFC intent and exchanges raw command frames with it. setIntent
 * must run first: it stores the tag handle that isConnected tests, that sendCommand opens, uses
 * and closes again around each exchange, and that reset closes. NDEF messages carried by the
 * intent are only logged, one line per message.
 */
package cn.com.ralvivan.sdkdefault.connection;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.os.Parcelable;

import cn.com.ralvivan.sdkdefault.mediator.bluetooth.SenterLog;

import java.io.IOException;

public class BaseCardReader  {
	private NfcB nfcTag = null;

	public final void setIntent(Intent intent) {
		// NfcB.get returns null for a tag without NfcB, and isConnected() then reports false.
		nfcTag = NfcB.get((Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
		Parcelable[] msgs = intent
				.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		if (msgs != null) {
			NdefMessage[] messages = new NdefMessage[msgs.length];
			for (int i = 0; i < msgs.length; i++) {
				messages[i] = (NdefMessage) msgs[i];
				SenterLog.log("SENTER.NFC_CARD_LOG", "card msgs:" + messages[i] + " ");
			}
		} else {
			NdefMessage[] messages = new NdefMessage[] { new NdefMessage(
					new NdefRecord[] { new NdefRecord(NdefRecord.TNF_UNKNOWN,
							new byte[0], new byte[0], new byte[0]) }) };

		}
	}

	public final boolean isConnected() {
		return nfcTag == null ? false : true;
	}

	/**
	 * Returns null when no tag is stored, when the connection does not come up or when transceive
	 * throws; otherwise it returns the tag's reply. A reply shorter than two bytes, an empty one
	 * included, makes it resend the same command until the tag answers with at least two bytes.
	 */
	public final byte[] sendCommand(byte[] command) {

		byte[] response = null;
		SenterLog.log("SENTER.NFC_CARD_LOG", "写卡：" + ByteUtils.toHex(command));

		if (nfcTag != null) {
			try {
				nfcTag.connect();
				if (nfcTag.isConnected()) {
					response = nfcTag.transceive(command);
					while (response.length < 2) {
						SenterLog.log("SENTER.NFC_CARD_LOG", "nfc try write");
						response = nfcTag.transceive(command);
					}
				}

				nfcTag.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return response;
	}

	public final synchronized void reset() {
		try {
			if (nfcTag != null) {
				nfcTag.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
