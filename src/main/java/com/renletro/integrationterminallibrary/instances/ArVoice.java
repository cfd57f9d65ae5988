/*
 * Owns the single TextToSpeech engine and wake-word engine that the app shares through
 * getInstance. init must run before playVoice, stopPlayVoice or setVoicecmd, since those use the
 * engines without a null check. release shuts both down and leaves them null until the next init.
 */
package com.renletro.integrationterminallibrary.instances;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.renletro.integrationterminallibrary.interfaces.OnVoiceCmdListener;
import com.renletro.integrationterminallibrary.voice.WakeUpEngine;

import java.util.Locale;

/**
 * The terminal's voice: speaks text through Android's TextToSpeech (in Chinese where the engine
 * has it) and hands the wake-word engine's events to the listener that setVoicecmd gives.
 */
public class ArVoice {
    private static final String TAG = "ArVoice";
    private static ArVoice arVoice = new ArVoice();

    private TextToSpeech tts;
    private WakeUpEngine wakeUp;

    public static ArVoice getInstance() {
        return arVoice;
    }

    public void init(Context context) {
        // A second init first shuts down the engines from the previous one, so only one pair is
        // ever live.
        release();
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // onInit arrives later, once the engine has started. By then tts may have been
                // released, hence the null check, and the language is set only after the engine
                // reports success.
                if (status == TextToSpeech.SUCCESS && tts != null) {
                    tts.setLanguage(Locale.CHINA);
                }
            }
        });
        wakeUp = new WakeUpEngine(context);
    }

    /** Speaks the text at once, cutting off what was being spoken. */
    public void playVoice(String text) {
        Log.i(TAG, "playVoice: " + text);
        // QUEUE_FLUSH discards anything still queued, and TAG serves as the utterance ID.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, TAG);
    }

    public void stopPlayVoice() {
        tts.stop();
    }

    /** From now on the listener hears every wake word; it replaces the one before. */
    public void setVoicecmd(OnVoiceCmdListener listener) {
        wakeUp.start(listener);
    }

    public void release() {
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
        if (wakeUp != null) {
            wakeUp.stop();
            wakeUp = null;
        }
    }
}
