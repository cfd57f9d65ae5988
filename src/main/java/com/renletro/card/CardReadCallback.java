package com.renletro.card;

/**
 * 接收卡数据的回调接口
 */
public interface CardReadCallback {
    /**
     * 读取的卡数据封装成CardData
     * @param cardConfig
     * @param data
     */
    void onCardRead(CardReadConfig cardConfig, CardData data);
}
