package com.renletro.icc;

/**
 * 智能卡接口
 */
public interface IccCommands {

    /**
     * 上电，进行卡片复位操作
     * @param slot 定义卡槽
     * @param type 定义卡类型
     * @param config IC卡上电配置对象
     */
    void powerOn(IccSlot slot, CardType type,IccConfig config);

    /**
     * 下电
     */
    void powerOff(IccSlot slot);

    /**
     * 对高频CPU卡进行APDU数据通讯
     * @param slot 定义卡槽
     * @param inData 命令内容
     * @param length  命令内容长度
     * @param result apdu 对象
     */
    void exchangeApdu(IccSlot slot, byte[] inData, int length, IccResult result);

    /**
     * 智能卡和ESAM透传测试
     * @param inData 命令内容
     * @param length  命令内容长度
     * @param result  apdu 对象
     */
    void sendCommand( byte[] inData, int length, IccResult result);


}
