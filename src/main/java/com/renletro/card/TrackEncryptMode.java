package com.renletro.card;

/**
 * 配置信息
 * 定义磁道加密算法选择
 */
public enum TrackEncryptMode {
    /*
     *  算法选择
     */
    STANDARD_UNIONPAY_ALGORITH, /*          标准银联算法 */
    FULL_TRACK_ENCRYPTION, /*               整磁加密（磁道数据密钥）（卡背加密）*/
    FIXEDKEY_ENCRYPTION, /*                 固定密钥加密*/
    DISPERSED_BY_MASTERKEY, /*              根据Masterkey分散的密钥加密 */
    DISPERSED_BY_RANDOM, /*                 根据种子的分散密钥加密 */
    /**
     * The semicolon ends the constant list; any fields or methods would follow it.
     */
    ENCRYPT_BY_STANDARD_WKEY;/*             密文下载密钥加密*/



}
