package com.renletro.integrationterminallibrary.voice;

import android.content.Context;

import com.renletro.integrationterminallibrary.interfaces.OnVoiceCmdListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the terminal's wake-word engine (its microphone and the vendor's recogniser, which
 * can't be had here). Started with a listener, it reports each wake word that it hears as a
 * "wp.data" event whose JSON carries "word"; what it hears is handed to heard(), in place of the
 * microphone.
 */
public class WakeUpEngine {
    private static WakeUpEngine listening;
    private OnVoiceCmdListener listener;

    public WakeUpEngine(Context context) {
    }

    public void start(OnVoiceCmdListener listener) {
        this.listener = listener;
        listening = this;
    }

    public void stop() {
        listener = null;
        if (listening == this) {
            listening = null;
        }
    }

    /** The microphone hears the word: the listening engine reports it. */
    public static void heard(String word) throws JSONException {
        WakeUpEngine engine = listening;
        if (engine != null && engine.listener != null) {
            engine.listener.onEvent("wp.data", new JSONObject().put("errorCode", 0).put("word", word).toString(), null, 0, 0);
        }
    }
}
