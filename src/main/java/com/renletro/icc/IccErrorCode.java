package com.renletro.icc;

/**
 * 错误类型
 */
public enum IccErrorCode {
    /**
     * No numeric codes are attached, so callers compare constants, not integers.
     */
    PARAMETER_ERROR, /*  参数异常*/
    CARD_TYPE_ERROR, /* 卡类型错误返回*/
    OTHER_ERROR; /* 其他错误返回	*/
}
