/*
 * Card reader calls: the power calls answer int codes, and the two ID-card reads each answer a
 * String.
 */
package com.renletro.integrationterminallibrary.interfaces;

/**
 * The terminal's card reader: the contact card's power, and the ID card read through the decode
 * server (readCert) or the reader's own SAM (readCertLocal), each answered as JSON.
 */
public interface IArReader {

    int card_poweron();

    int card_poweroff();

    String readCert();

    String readCertLocal();
}
