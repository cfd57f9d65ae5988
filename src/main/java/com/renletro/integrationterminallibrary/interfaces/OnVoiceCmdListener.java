/*
 * Single-method callback that ArVoice.setVoicecmd hands to the wake-word engine.
 */
package com.renletro.integrationterminallibrary.interfaces;

/**
 * Hears the wake-word engine's events: the event's name, its parameters as JSON (a wake word
 * carries "word"), and any data that comes with it.
 */
public interface OnVoiceCmdListener {

    void onEvent(String name, String strjson, byte[] data, int len, int arg);
}
