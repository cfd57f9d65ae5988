package com.renletro.reader2;

/**
 * 定义通讯回调接口
 */
public interface DeviceCallback {
}
