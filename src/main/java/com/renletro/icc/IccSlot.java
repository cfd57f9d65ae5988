package com.renletro.icc;

/**
 * 操作卡槽
 */
public enum IccSlot {
    /**
     * ICC卡卡槽，逻辑卡槽＝0
     */
    ICC1,

    /**
     * PSAM卡卡槽1，逻辑卡槽＝1
     */
    PSAM1,
    /**
     * PSAM卡卡槽2，逻辑卡槽＝2
     */
    PSAM2,
    /**
     * PSAM卡卡槽3，逻辑卡槽＝3
     */
    PSAM3,
    /**
     * 射频卡，逻辑卡槽＝4
     */
    RF,
}
