/*
 * A plain enum with no behavior; each constant names one transport.
 */
package com.renletro.connect;

/**
 * How a reader device is connected: Bluetooth SPP or BLE, USB, or SPI.
 */
public enum ConnectType {
    SPP,
    BLE,
    USB,
    SPI
}
