package brisato.hw;

/**
 * Kinds of hardware channel; only eUSB has a transport implemented in HardwareInterface.
 */
public enum HWType
{
    eEMPTY,     //空类型
    eUSB,       //usb通信
    eRS232,     //串口通信
}
