/*
 * Reasons a card read ends: cancel, timeout, read failure, other.
 */
package com.renletro.card;

/**
 * 读卡过程中发生的错误类型
 */
public enum ReadCardError {
    CANCEL_READ_CARD,
    READ_CARD_TIMEOUT,
    READ_CARD_ERROR,
    OTHER_ERROR,
}
