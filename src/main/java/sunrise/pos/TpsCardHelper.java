/*
 * Opens the SmartCardReader after checking that the caller asks for the one slot and card type it
 * supports.
 */
package sunrise.pos;

import android.content.Context;

import com.telpo.tps550.api.TelpoException;
import com.telpo.tps550.api.reader.SmartCardReader;

/** Gets the Telpo terminal's card slot ready for a card: slot 0 (the user slot) with a CPU card (type 0). */
public class TpsCardHelper {

    private final SmartCardReader reader;

    public TpsCardHelper(Context context) {
        reader = new SmartCardReader(context);
    }

    /** Opens the card reader for the slot and card type; throws when it can't. */
    public void prepareCard(int slot, int cardType) throws TelpoException {
        // Unsupported arguments are refused before the reader is touched, so it stays closed.
        if (slot != 0 || cardType != 0) {
            throw new TelpoException("unsupported slot " + slot + " or card type " + cardType);
        }
        if (!reader.open()) {
            throw new TelpoException("card reader not opened");
        }
    }
}
