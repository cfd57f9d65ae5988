/* Stand-in for the Telpo terminal SDK's exception (the SDK can't be had). */
package com.telpo.tps550.api;

public class TelpoException extends Exception {
    public TelpoException(String message) {
        super(message);
    }
}
