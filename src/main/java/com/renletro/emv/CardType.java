/*
 * Two constants only, with no other data or behavior attached.
 */
package com.renletro.emv;

/**
 * The card interface an EMV configuration applies to: contact (ICC) or contactless (PICC).
 */
public enum CardType {
    ICC,
    PICC
}
