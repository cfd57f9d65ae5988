/*
 * Card kinds a read waits for, singly or combined, plus fallback.
 */
package com.renletro.card;

/**
 * 读卡配置信息
 * 定义刷卡模式
 */
public enum CardWaitMode {
    WAIT_MAG_CARD,
    WAIT_IC_CARD,
    WAIT_RF_CARD,
    WAIT_MAG_IC_RF_CARD,
    WAIT_MAG_IC_CARD,
    WAIT_MAG_RF_CARD,
    WAIT_IC_RF_CARD,
    WAIT_FALLBACK_CARD
}
