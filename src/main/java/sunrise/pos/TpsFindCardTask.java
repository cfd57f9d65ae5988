/*
 * Probes the slot of a TpsPosReader off the main thread by powering the card on, and reports a
 * present card on the main thread.
 */
package sunrise.pos;

import android.os.AsyncTask;

/** Looks for a card in the Telpo slot in the background, and tells the reader's listener when one is there. */
public class TpsFindCardTask extends AsyncTask<Void, Void, Boolean> {

    private final TpsPosReader reader;

    public TpsFindCardTask(TpsPosReader reader) {
        this.reader = reader;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean present = reader.cardPowerOn();
        if (present) {
            // Powers the card back off at once, so the probe itself leaves the slot unpowered.
            reader.cardPowerOff();
        }
        return present;
    }

    @Override
    protected void onPostExecute(Boolean present) {
        // Nothing is reported when no card answered or no listener is set.
        if (present && reader.cardListener != null) {
            reader.cardListener.ready();
        }
    }
}
