package cn.zenvavan.pos.sdk.execption;

/** Stand-in for the POS SDK's device status error (the POS device can't be had here). */
public class DeviceStatusException extends Exception {
    public DeviceStatusException(String message) {
        super(message);
    }
}
