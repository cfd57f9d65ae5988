/*
 * Plain holder for a SIM card read. retCode starts at the failure value, so a result whose fields
 * are never filled in reads as failed.
 */
package com.renletro.icardreader.model;

/**
 * The result of reading a SIM card: retCode, the card type ("1" for a card whose IMSI is already
 * written, "0" for a blank one) and the ICCID.
 */
public class IDReadCardInfo {
    public static final String RES_CARD_SUCCESS = "0";
    public static final String RES_CARD_FAILED = "-1";

    public String retCode = RES_CARD_FAILED;
    public String CARDTYPE = "";
    public String ICCID = "";
}
