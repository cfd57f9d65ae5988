/*
 * One call per APDU exchange, bytes in and bytes out.
 */
package com.renletro.integrationterminallibrary.interfaces;

/**
 * The terminal's SIM card slot: one APDU out, the card's answer in.
 */
public interface ISimCardTool {

    byte[] transmitAPDU(byte[] apdu);
}
