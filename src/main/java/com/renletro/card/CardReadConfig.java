/*
 * Stores the wait mode, timeout and track encryption mode given to the constructor; retry count
 * and sequence start at 0 and cancelled at false.
 */
package com.renletro.card;

/**
 * 配置信息
 */
public class CardReadConfig {
    private int retryCount = 0;
    private int sequence = 0;
    private boolean cancelled = false;
    private CardWaitMode waitMode;
    private int timeout;
    private TrackEncryptMode encryptMode;

    /**
     * 构造函数
     *
     * @param waitMode    刷卡模式
     * @param timeout     等待刷卡超时时间
     * @param encryptMode 磁道加密算法选择参数
     */
    public CardReadConfig(CardWaitMode waitMode, int timeout, TrackEncryptMode encryptMode) {
        this.waitMode = waitMode;
        this.timeout = timeout;
        this.encryptMode = encryptMode;
    }
}
