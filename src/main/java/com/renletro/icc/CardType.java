package com.renletro.icc;

/**
 * 设置卡类型
 */
public enum CardType {
    /**
     * Append new card types at the end to keep existing ordinal() values stable.
     */
    CPU, /**CPU卡类型 */
    CARD_4428, /**4428卡类型 */
    CARD_4442, /**4442卡类型 */
    SAM,      /**SAM卡类型 */
    PSAM,     /**PSAM卡类型 */
}
