/*
 * Failure outcomes of an IC card command: parameter, timeout/cancel, other.
 */
package com.renletro.icc;

/*
*     IC卡命令操作结果信息
* */
public enum IccResponseStatus {
        PARAMETER_ERROR, /* 参数异常 */
        RESPONSE_CANCEL, /* 响应超时或user取消读卡 */
        OTHER_ERROR;
}
