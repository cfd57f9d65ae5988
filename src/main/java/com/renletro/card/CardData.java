package com.renletro.card;

/**
 * 接收卡数据的参数的总接口
 */
public interface CardData {
}
