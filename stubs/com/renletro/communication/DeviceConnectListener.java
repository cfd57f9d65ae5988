/* Stand-in for the Bluetooth card reader SDK (XGD) that SrXGDApi drives; the reader can't be had. */
package com.renletro.communication;

/** The outcome of DeviceCommunication.connect. */
public interface DeviceConnectListener {
    void onDeviceConnected();

    void onDeviceDisConnected();

    void onNeedUpdate();
}
