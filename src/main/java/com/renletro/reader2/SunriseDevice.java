package com.renletro.reader2;

import android.content.Context;

import com.renletro.card.CardReadCallback;
import com.renletro.connect.ConnectType;
import com.renletro.icc.IccCommands;

/**
 * 通讯接口
 */
public interface SunriseDevice {

    /**
     * 打开设备
     * @param connectType  连接方式
     * @param context
     */
    void open(ConnectType connectType, Context context);

    /**
     * 开始读卡
     * @param deviceId  设备id
     * @param callback
     */
    void startRead(String deviceId, DeviceCallback callback);

    /**
     * 读取回调接口实例
     * @return
     */
    CardReadCallback getReadCallback();

    /**
     * 关闭设备相关链接
     */
    void close();

    /**
     * Returns the smart-card command set for this device; see IccCommands for the slot and
     * card-type parameters.
     */
    IccCommands getIccDevice();
}
