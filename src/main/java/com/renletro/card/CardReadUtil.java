package com.renletro.card;

/**
 * 读卡 工具类
 */
public class CardReadUtil {
}
