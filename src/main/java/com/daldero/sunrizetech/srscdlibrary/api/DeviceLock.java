/*
 * Drives an electronic lock through the shared SmartCardHelper singleton, which the constructor
 * gives a context and which connect and disconnect attach to and detach from its service. Both
 * lock calls return -60 without reaching the helper until serviceBound is true, and otherwise pass
 * the helper's int result straight through with the serial port number and MAC address unchanged.
 */
package com.daldero.sunrizetech.srscdlibrary.api;

import android.content.Context;

import com.daldero.sunrizetech.srscdlibrary.helper.SmartCardHelper;

public class DeviceLock {
    public DeviceLock(Context context) {

        SmartCardHelper.getInstance().setContext(context);
    }

    public void connect() {

        SmartCardHelper.getInstance().connectService();
    }

    public void disconnect() {

        SmartCardHelper.getInstance().disconnectService();
    }

    private boolean isBindSer() {
        return SmartCardHelper.getInstance().serviceBound;
    }

    public int open(int time, String openTime, String serialPortNumber, String macAddress) {
        if (!isBindSer()) {
            return -60;
        }
        return SmartCardHelper.getInstance().openElectronicLock(time, openTime,serialPortNumber,macAddress);
    }

    public int setOpenLockPassword(String oldPwd, String newPwd, String serialPortNumber, String macAddress) {
        if (!isBindSer()) {
            return -60;
        }
        return SmartCardHelper.getInstance().setOpenElectLockPwd(oldPwd,newPwd,serialPortNumber,macAddress);
    }

}
