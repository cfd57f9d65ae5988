/*
 * Constant preference keys for the serial port settings.
 */
package com.renletro.work.identityreclib;

public interface SPNameInterface {

    String SP_SERIAL_NAME    = "serialName";                //串口名称
    String SP_SERIAL_BAUDRATE   = "serialBaudrate";            //串口波特率

}
