/*
 * Reuses SRnfcCardReader's reading and decoding but routes card discovery and APDUs through
 * JBPosNFC, which is initialised once in the constructor.
 */
package sunrise.jiebaopos;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.os.Handler;

import com.renletro.reader.pos.JBPosNFC;

import java.io.IOException;

import sunrise.nfc.SRnfcCardReader;

/**
 * The ID-card reader of the JB POS: the card is found and talked to through the POS's own NFC
 * reader (JBPosNFC) instead of the phone's; decoding is SRnfcCardReader's.
 */
public class JBPOSCardReader extends SRnfcCardReader {

    private final JBPosNFC posNfc = new JBPosNFC();

    public JBPOSCardReader(Handler handler, Activity activity, String host, int port,
                           String account, String password, String key) {
        super(handler, activity, host, port, account, password, key);
        posNfc.init();
    }

    /** Searches the POS's NFC field; a card found goes to callback. */
    public void openReader(NfcAdapter.ReaderCallback callback) {
        posNfc.findIDCard(callback);
    }

    public void closedReader() {
        posNfc.stopFindIDCard();
    }

    /** Reads the card in the POS's field. */
    public void readCardWithIntent() {
        // Calls read() directly, skipping readIDCard's NfcB connect and close, since here the card
        // is reached through JBPosNFC rather than a Tag.
        read();
    }

    @Override
    protected byte[] transceive(byte[] apdu) throws IOException {
        byte[] reply = posNfc.transceive(apdu);
        // A missing answer becomes an IOException so exchange() records the failure and sets
        // failCode to -6.
        if (reply == null) {
            throw new IOException("POS NFC: no answer");
        }
        return reply;
    }
}
