/* Stand-in for the Bluetooth card reader SDK (XGD) that SrXGDApi drives; the reader can't be had. */
package com.renletro.manager;

import com.renletro.communication.DeviceCommunication;

public class CommunicationManager {
    private static final DeviceCommunication COMMUNICATION = new DeviceCommunication();

    public static DeviceCommunication getCommunication() {
        return COMMUNICATION;
    }
}
