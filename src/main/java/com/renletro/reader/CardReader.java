package com.renletro.reader;

import com.renletro.packet.CardPacket;

/**
 * A local ID-card reader: open it, relay the card's openId/authId/readInfo packets, and exchange
 * APDUs with a card in it. open and close answer 0 on success.
 */
public interface CardReader {
    int open();

    int open(String device);

    int close();

    int state();

    void setStateAdapter(StateListener stateAdapter);

    CardPacket openId();

    CardPacket authId(CardPacket packet);

    CardPacket readInfo(CardPacket packet);

    int closeId();

    CardPacket cardPowerOn();

    CardPacket transCmd(CardPacket packet);

    CardPacket transmitAPDU(CardPacket packet);
}
